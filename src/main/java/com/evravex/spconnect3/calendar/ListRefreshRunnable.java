/*
 * Runnable that asks the owning fragment's adapter to notifyDataSetChanged so the list view
 * redraws.
 */
package com.evravex.spconnect3.calendar;

class ListRefreshRunnable implements Runnable {
    final SyncedCalendarFragment owner;

    ListRefreshRunnable(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void run() {
        owner.adapter.notifyDataSetChanged();
    }
}
