/*
 * Dialog click listener that closes the dialog whichever button was pressed. The which argument is
 * ignored, so every button behaves the same.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final SyncedCalendarFragment owner;

    DismissClickListener(SyncedCalendarFragment a_owner) {
        owner = a_owner;
    }

    // Just dismiss the dialog when clicked
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
