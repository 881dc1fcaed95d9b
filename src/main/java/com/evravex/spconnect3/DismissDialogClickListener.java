package com.evravex.spconnect3;

import android.content.DialogInterface;

/**
 * OK button of the message dialog: just closes it.
 */
class DismissDialogClickListener implements DialogInterface.OnClickListener {
    final MessageDialogFragment owner;

    DismissDialogClickListener(MessageDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses the dialog that delivered the click, through its DialogInterface.
        dialog.dismiss();
    }
}
