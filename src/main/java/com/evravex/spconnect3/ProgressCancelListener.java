/*
 * Cancel button handler for the progress dialog: it passes the saved params and the dialog's
 * request code to the decline callback, and does nothing when no callback is set.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;

class ProgressCancelListener implements DialogInterface.OnClickListener {
    final ProgressDialogFragment owner;
    final Bundle params;

    ProgressCancelListener(
            ProgressDialogFragment fragment, Bundle extra)
    {
        owner = fragment;
        params = extra;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (owner.callback != null)
        {
            owner.callback.onDeclined(params, owner.requestCode);
        }
    }
}
