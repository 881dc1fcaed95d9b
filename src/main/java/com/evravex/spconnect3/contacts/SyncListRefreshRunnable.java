/*
 * Redraws the owning fragment's settings list by telling its adapter that the data changed.
 */
package com.evravex.spconnect3.contacts;

class SyncListRefreshRunnable implements Runnable {
    final ContactsSyncManagementFragment owner;

    SyncListRefreshRunnable(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.settingsAdapter.notifyDataSetChanged();
    }
}
