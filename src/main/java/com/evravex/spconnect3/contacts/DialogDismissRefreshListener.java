/*
 * Dialog button handler that redraws the fragment's settings list 100 ms after the click, through
 * a Handler on the clicking thread's looper.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;
import android.os.Handler;

class DialogDismissRefreshListener implements DialogInterface.OnClickListener {
    final ContactsSyncManagementFragment owner;

    DialogDismissRefreshListener(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new Handler().postDelayed(new PostDialogRefreshRunnable(this), 100);
    }
}
