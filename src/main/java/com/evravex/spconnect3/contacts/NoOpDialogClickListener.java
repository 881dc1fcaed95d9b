/*
 * A dialog click listener whose onClick ignores every button press; it only keeps the fragment it
 * was given.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    final SyncedContactsFragment owner;

    NoOpDialogClickListener(SyncedContactsFragment owner)	{
        this.owner = owner;
    };

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
};
