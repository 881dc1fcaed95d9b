/*
 * Routes taps on the fragment's settings menu by row position: 1 opens site details, 3 starts a
 * sync, 4 shows the log and 5 opens the settings dialog. Other rows do nothing.
 */
package com.evravex.spconnect3.contacts;

import android.view.View;
import android.widget.AdapterView;

class MenuItemClickListener implements AdapterView.OnItemClickListener {
    final ContactsSyncManagementFragment owner;

    MenuItemClickListener(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 1) {
            this.owner.openSiteDetails();
        } else if (position == 3) {
            this.owner.triggerSync();
        } else if (position == 4) {
            this.owner.showSyncLog();
        } else if (position == 5) {
            // Stored times are divided into whole hours, so 540 gives 9, and readOnly 0 means
            // two-way sync.
            this.owner.showSyncSettingsDialog(30, this.owner.syncedItem.name,
                    this.owner.syncedItem.dayStartTime / 60, this.owner.syncedItem.dayEndTime / 60,
                    this.owner.syncedItem.syncDayInterval, this.owner.syncedItem.syncNightInterval,
                    this.owner.syncedItem.readOnly == 0);
        }
    }
}
