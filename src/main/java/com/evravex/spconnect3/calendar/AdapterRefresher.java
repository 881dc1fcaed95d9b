/*
 * Runnable that makes the owner fragment's adapter redraw its list whenever it is run.
 */
package com.evravex.spconnect3.calendar;

class AdapterRefresher implements Runnable {

    final SyncedCalendarFragment owner;

    AdapterRefresher(SyncedCalendarFragment a_owner) {
        owner = a_owner;
    }

    @Override
    public void run() {
        owner.adapter.notifyDataSetChanged();
    }
}
