/*
 * Dialog button listener that closes the dialog and then empties the sync log list by giving its
 * adapter a null cursor.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;
import android.database.Cursor;

class ClearCursorClickListener implements DialogInterface.OnClickListener {

    final SyncedContactsFragment.SyncLogAdapter cursorCallback;
    final SyncedContactsFragment fragment;

    ClearCursorClickListener(SyncedContactsFragment fragment, SyncedContactsFragment.SyncLogAdapter cursorCallback) {
        this.fragment = fragment;
        this.cursorCallback = cursorCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The cast picks the Cursor overload of changeCursor for the null argument.
        cursorCallback.changeCursor((Cursor)null);
    }

}
