/*
 * Settings dialog button handler that does nothing; the button only dismisses its dialog.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class SettingsDialogNoOpListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    SettingsDialogNoOpListener(SettingsActivity x) {
        activity = x;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
