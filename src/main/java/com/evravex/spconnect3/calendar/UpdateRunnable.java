/*
 * Runnable that, when run, has the owning fragment rebuild its calendar list through
 * showCalendarList.
 */
package com.evravex.spconnect3.calendar;

class UpdateRunnable implements Runnable
{
    final SyncedCalendarsFragment owner;

    UpdateRunnable(SyncedCalendarsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void run() {
        // refresh the calendar list
        owner.showCalendarList();
    }
}
