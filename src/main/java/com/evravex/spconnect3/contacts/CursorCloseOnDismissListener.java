/*
 * Closes the given cursor when the dialog it backs is dismissed, so the cursor is released along
 * with the dialog; a null cursor is ignored.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;
import android.database.Cursor;

class CursorCloseOnDismissListener implements DialogInterface.OnDismissListener {
    final ContactsSyncManagementFragment owner;
    final Cursor cursor;

    CursorCloseOnDismissListener(ContactsSyncManagementFragment owner, Cursor cursor) {
        this.owner = owner;
        this.cursor = cursor;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.cursor != null)
            this.cursor.close();
    }
}
