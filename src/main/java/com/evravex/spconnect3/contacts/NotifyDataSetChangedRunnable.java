/*
 * When run, tells the owning fragment's syncAdapter that its data set changed, so the views bound
 * to it refresh.
 */
package com.evravex.spconnect3.contacts;

class NotifyDataSetChangedRunnable implements Runnable {
    final SyncedContactsFragment owner;

    NotifyDataSetChangedRunnable(SyncedContactsFragment owner)	{
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.syncAdapter.notifyDataSetChanged();
    }
};
