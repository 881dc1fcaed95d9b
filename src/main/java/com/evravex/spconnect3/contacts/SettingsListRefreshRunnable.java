/*
 * Redraws the owning fragment's settings list by notifying its adapter of a data change.
 */
package com.evravex.spconnect3.contacts;

class SettingsListRefreshRunnable implements Runnable {
    final ContactsSyncManagementFragment owner;

    SettingsListRefreshRunnable(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Refresh UI
        this.owner.settingsAdapter.notifyDataSetChanged();
    }
}
