/*
 * Runnable that notifies the owning fragment's list adapter of changed data so the list view
 * updates.
 */
package com.evravex.spconnect3.calendar;

class RefreshListRunnable implements Runnable {
    final SyncedCalendarFragment owner;

    RefreshListRunnable(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void run() {
        owner.adapter.notifyDataSetChanged();
    }
}
