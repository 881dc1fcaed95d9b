/*
 * Stand-in for the range bar library (com.appyvet.rangebar), which no package registry serves:
 * turns a tick value of RangeBar into the label shown over its thumb.
 */
package com.appyvet.rangebar;

public interface IRangeBarFormatter {
    String format(String value);
}
