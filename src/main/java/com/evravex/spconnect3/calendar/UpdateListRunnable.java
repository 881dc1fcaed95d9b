/*
 * Runnable that calls notifyDataSetChanged on the owning fragment's adapter, refreshing the
 * displayed list.
 */
package com.evravex.spconnect3.calendar;

class UpdateListRunnable implements Runnable {
    final SyncedCalendarFragment owner;

    UpdateListRunnable(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void run() {
        owner.adapter.notifyDataSetChanged();
    }
}
