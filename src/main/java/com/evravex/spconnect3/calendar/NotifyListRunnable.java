/*
 * Runnable that calls notifyDataSetChanged on the owning fragment's adapter so that the list
 * redraws.
 */
package com.evravex.spconnect3.calendar;

class NotifyListRunnable implements Runnable {
    final SyncedCalendarFragment owner;

    NotifyListRunnable(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void run() {
        owner.adapter.notifyDataSetChanged();
    }
}
