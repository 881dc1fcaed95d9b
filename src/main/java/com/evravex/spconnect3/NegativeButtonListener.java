package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Negative button of the text prompt: reports through onDeclined, without the typed text, the
 * callback the other button of these dialogs reports to.
 */
class NegativeButtonListener implements DialogInterface.OnClickListener {
    final PasswordDialogFragment owner;
    final EditText input;
    final Bundle params;

    NegativeButtonListener(PasswordDialogFragment dialog, EditText input, Bundle params) {
        this.owner = dialog;
        this.input = input;
        this.params = params;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a callback the click only closes the dialog. The params come back as given, with
        // the position, so the target can match the request.
        if (owner.callback != null)
            owner.callback.onDeclined(params, owner.position);
    }
}
