package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;

class NegativeButtonListener2 implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment owner;
    final Bundle args;

    NegativeButtonListener2(ConfirmDialogFragment dialog, Bundle args2)
    {
        this.owner = dialog;
        this.args = args2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The callback is optional; without one, declining has no further effect.
        if(this.owner.callback != null)
            this.owner.callback.onDeclined(this.args, this.owner.requestCode);
    }
}
