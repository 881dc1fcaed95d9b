/*
 * Redraws the owning fragment's settings list by notifying its adapter of a data change.
 */
package com.evravex.spconnect3.contacts;

class ListRefreshRunnable implements Runnable {
    final ContactsSyncManagementFragment owner;

    ListRefreshRunnable(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.settingsAdapter.notifyDataSetChanged();
    }
}
