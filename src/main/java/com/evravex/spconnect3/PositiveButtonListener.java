/*
 * Handles the confirm button of a ConfirmDialogFragment by passing the Bundle given at
 * construction and the fragment's request code to its callback.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;

class PositiveButtonListener implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment owner;
    final Bundle args;

    PositiveButtonListener(ConfirmDialogFragment dialog, Bundle args2)
    {
        this.owner = dialog;
        this.args = args2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The callback is optional; without one, confirming has no further effect.
        if(this.owner.callback != null)
            this.owner.callback.onConfirmed(this.args, this.owner.requestCode);
    }
}
