/*
 * Cancel button handler: returns from the create panel to the select panel, hides the keyboard and
 * disables Select.
 */
package com.evravex.spconnect3;

import android.view.View;

class FileDialogCancelClickListener implements View.OnClickListener {

    final FileDialogActivity activity;

    FileDialogCancelClickListener(FileDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showSelectView(v);
    }
}
