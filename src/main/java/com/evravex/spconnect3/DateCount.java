/*
 * Pairs a date and time with a count; both fields are public and mutable.
 */
package com.evravex.spconnect3;

import org.joda.time.LocalDateTime;

public class DateCount {

    public int count;
    public LocalDateTime date;

    public DateCount(LocalDateTime date, int count) {
        super();
        this.date = date;
        this.count = count;
    }

}
