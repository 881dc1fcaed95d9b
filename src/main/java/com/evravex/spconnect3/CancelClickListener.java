/*
 * Closes the folder picker dialog when its cancel button is tapped, and reports no folder to any
 * listener.
 */
package com.evravex.spconnect3;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final FolderPickerDialogFragment host;

    CancelClickListener(FolderPickerDialogFragment owner) {
        host = owner;
    }

    @Override
    public void onClick(View v) {
        host.dismiss();
    }
}
