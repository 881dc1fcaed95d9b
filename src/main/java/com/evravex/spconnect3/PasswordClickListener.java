package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Positive button of the text prompt: hands the typed text, under "password", to the target
 * through onConfirmed, the callback the confirming button of these dialogs reports to.
 */
class PasswordClickListener implements DialogInterface.OnClickListener {
    final PasswordDialogFragment owner;
    final EditText input;
    final Bundle params;

    PasswordClickListener(PasswordDialogFragment dialog, EditText input, Bundle params) {
        this.owner = dialog;
        this.input = input;
        this.params = params;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.callback != null) {
            // A given params bundle is written into, so everything the caller put there comes back
            // together with "password".
            Bundle result = params != null ? params : new Bundle();
            result.putString("password", input.getText().toString());
            // The position lets the target tell which request this answer belongs to.
            owner.callback.onConfirmed(result, owner.position);
        }
    }
}
