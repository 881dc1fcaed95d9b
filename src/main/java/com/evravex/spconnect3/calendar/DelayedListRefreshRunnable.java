/*
 * Runnable posted with a delay by RefreshOnDismissListener; it notifies the owning fragment's list
 * adapter so the list redraws.
 */
package com.evravex.spconnect3.calendar;

class DelayedListRefreshRunnable implements Runnable {
    final RefreshOnDismissListener listener;

    DelayedListRefreshRunnable(RefreshOnDismissListener refreshOnDismissListener) {
        listener = refreshOnDismissListener;
    }

    @Override
    public void run() {
        listener.owner.adapter.notifyDataSetChanged();
    }
}
