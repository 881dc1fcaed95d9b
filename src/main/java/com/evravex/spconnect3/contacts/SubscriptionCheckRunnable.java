/*
 * Without a contacts sync subscription, opens fragment dialog 37; with one but no sync set up yet,
 * opens the create dialog with defaults of hours 9 to 17, 5 and 60 minutes, and two-way sync.
 */
package com.evravex.spconnect3.contacts;

import com.evravex.spconnect3.MyApp;

class SubscriptionCheckRunnable implements Runnable {
    final ContactsSyncManagementFragment owner;

    SubscriptionCheckRunnable(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!MyApp.hasContactsSync()) {
            this.owner.createDialog(37, null, 32);
        } else if (this.owner.syncedItem == null) {
            this.owner.showSyncSettingsDialog(29, this.owner.spList.title, 9, 17, 5, 60, true);
        }
    }
}
