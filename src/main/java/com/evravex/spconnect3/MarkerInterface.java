/*
 * Declares an empty interface with no methods for types to implement.
 */
package com.evravex.spconnect3;

public interface MarkerInterface {
}
