package com.evravex.spconnect3.calendar;

/**
 * Turns range-bar tick values into hour labels.
 */
class HourLabelFormatter implements com.appyvet.rangebar.c_2
{
    final CalendarSyncDialogFragment owner;

    HourLabelFormatter(CalendarSyncDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public String  a(String value) {
        try
        {
            // Values that are not whole numbers are returned unchanged.
            int index = Integer.valueOf(value);
            value = owner.formatHour(index);
        }
        catch (Exception ex) { }
        return value;
    }
}
