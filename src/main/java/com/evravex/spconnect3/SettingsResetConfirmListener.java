/*
 * Confirm handler for resetting settings: it clears the app helper's data, refreshes the settings
 * screen, then clears every DataManager entry.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class SettingsResetConfirmListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    SettingsResetConfirmListener(SettingsActivity x) {
        activity = x;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MyApp.getHelper().clear();
        activity.refresh();
        DataManager.getInstance().clearAll();

    }
}
