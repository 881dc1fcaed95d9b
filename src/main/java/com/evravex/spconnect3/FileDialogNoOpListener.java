/*
 * Dialog button handler that does nothing; tapping the button only dismisses the alert it belongs
 * to.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class FileDialogNoOpListener implements DialogInterface.OnClickListener {

    final FileDialogActivity activity;

    FileDialogNoOpListener(FileDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface di, int w) {
        // Do nothing
    }
}
