/*
 * Dialog button listener whose onClick does nothing. A press on its button gets only the dialog's
 * own default handling, such as dismissal.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final SyncedCalendarFragment owner;

    NoOpDialogListener(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
