package com.evravex.spconnect3;

import android.view.View;

/**
 * The New button: shows the panel for naming a new file, with the name field cleared.
 */
class ClearFieldClickListener implements View.OnClickListener {

    final FileDialogActivity activity;

    ClearFieldClickListener(FileDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Cleared first so a name typed earlier is not shown in the new panel.
        activity.fileNameEdit.setText("");
        activity.showCreateView(v);
    }
}
