/*
 * Formats range bar labels as hours through the dialog's formatHour.
 */
package com.evravex.spconnect3.calendar;

class HourLabelFormatter implements com.appyvet.rangebar.IRangeBarFormatter
{
    final CalendarSyncDialogFragment owner;

    HourLabelFormatter(CalendarSyncDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public String  format(String value) {
        // Values that don't parse as integers, or that formatHour throws on, come back unchanged
        // instead of failing.
        try
        {
            int index = Integer.valueOf(value);
            value = owner.formatHour(index);
        }
        catch (Exception ex) { }
        return value;
    }
}
