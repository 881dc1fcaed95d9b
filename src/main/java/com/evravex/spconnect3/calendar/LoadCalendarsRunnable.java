/*
 * Runnable that, when run, calls the owning fragment's loadSubscriptionProducts and nothing else.
 */
package com.evravex.spconnect3.calendar;

class LoadCalendarsRunnable implements Runnable
{
    final SyncedCalendarsFragment owner;

    LoadCalendarsRunnable(SyncedCalendarsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.loadSubscriptionProducts();
    }
}
