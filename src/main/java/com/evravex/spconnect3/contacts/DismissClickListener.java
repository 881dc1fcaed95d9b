/*
 * Dialog button handler whose only action is to close the dialog that was clicked.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final ContactsSyncManagementFragment owner;

    DismissClickListener(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // close dialog
        dialog.dismiss();
    }
}
