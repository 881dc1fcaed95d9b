/*
 * Runnable that tells the fragment's calendar adapter its data changed, so the list redraws from
 * the adapter's current contents.
 */
package com.evravex.spconnect3.calendar;

class RefreshAdapterRunnable implements Runnable
{
    final SyncedCalendarsFragment owner;

    RefreshAdapterRunnable(SyncedCalendarsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.calendarAdapter.notifyDataSetChanged();
    }
}
