/*
 * Dialog listener that ignores the click, so pressing the button only dismisses the AlertDialog.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

    final SyncedContactsFragment fragment;

    NoOpClickListener(SyncedContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

}
