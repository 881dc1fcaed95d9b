/*
 * Placeholder Save handler for the sync settings dialog; onStart there replaces the button's click
 * handling with SyncSettingsSaveListener.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;

class PositiveNoOpClickListener implements DialogInterface.OnClickListener {
    final ContactsSyncDialogFragment owner;

    PositiveNoOpClickListener(ContactsSyncDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
