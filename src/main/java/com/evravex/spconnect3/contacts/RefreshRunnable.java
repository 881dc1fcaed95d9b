/*
 * When run, asks the owning fragment to query its in-app SKUs again.
 */
package com.evravex.spconnect3.contacts;

class RefreshRunnable implements Runnable {
    final SyncedContactsFragment owner;

    RefreshRunnable(SyncedContactsFragment owner)	{
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.queryInAppSkus();
    }
};
