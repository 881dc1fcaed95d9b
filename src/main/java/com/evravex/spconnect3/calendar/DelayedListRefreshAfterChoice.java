/*
 * Runnable that SyncPeriodChoiceListener posts with a delay; it tells the owning fragment's list
 * adapter that its data changed.
 */
package com.evravex.spconnect3.calendar;

class DelayedListRefreshAfterChoice implements Runnable {
    final SyncPeriodChoiceListener listener;

    DelayedListRefreshAfterChoice(SyncPeriodChoiceListener syncPeriodChoiceListener) {
        listener = syncPeriodChoiceListener;
    }

    @Override
    public void run() {
        listener.owner.adapter.notifyDataSetChanged();
    }
}
