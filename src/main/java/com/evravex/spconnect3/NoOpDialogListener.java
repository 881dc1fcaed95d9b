/*
 * Dialog click listener that ignores every click, so a dialog button can be wired with no action
 * of its own.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {

    final AddPageDialogClickListener owner;

    NoOpDialogListener(final AddPageDialogClickListener theOwner) {
        owner = theOwner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no-op
    }
}
