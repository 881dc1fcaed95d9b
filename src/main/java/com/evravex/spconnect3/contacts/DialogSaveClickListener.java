/*
 * Handles the Cancel button of the sync settings dialog by hiding the keyboard and then reporting
 * a decline to the target fragment with the dialog's mode.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.evravex.spconnect3.FileUtils;

class DialogSaveClickListener implements DialogInterface.OnClickListener {
    final ContactsSyncDialogFragment owner;
    final EditText titleInput;

    DialogSaveClickListener(ContactsSyncDialogFragment owner, EditText titleInput) {
        this.owner = owner;
        this.titleInput = titleInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The keyboard is hidden first so it does not linger after the dialog closes.
        FileUtils.hideKeyboard(owner.getContext(), titleInput);

        // cancel
        if (owner.listener != null) {
            Bundle params = new Bundle();
            // Calls onDeclined with no values; the save path instead calls onConfirmed with the
            // settings.
            owner.listener.onDeclined(params, owner.mode);
        }
    }
}
