/*
 * Dialog button handler that does nothing, leaving any closing of the dialog to AlertDialog's own
 * button handling.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;

class NoOpClickListener2 implements DialogInterface.OnClickListener {
    final ContactsSyncManagementFragment owner;

    NoOpClickListener2(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
