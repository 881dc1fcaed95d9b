package com.evravex.spconnect3.contacts;

/**
 * Redraws the settings list when posted.
 */
class ContactsRefreshRunnable2 implements Runnable {
    final ContactsSyncManagementFragment owner;

    ContactsRefreshRunnable2(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Refresh UI
        this.owner.settingsAdapter.notifyDataSetChanged();
    }
}
