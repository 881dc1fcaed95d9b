package com.evravex.spconnect3;

import android.app.ListActivity;
import android.view.View;

/**
 * Create button handler that returns the typed file name, joined to the current directory, as
 * RESULT_PATH with RESULT_OK.
 */
class FileDialogCreateClickListener implements View.OnClickListener {

    final FileDialogActivity activity;

    FileDialogCreateClickListener(FileDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // An empty name does nothing, so the dialog stays open.
        if (activity.fileNameEdit.getText().length() > 0) {
            // For example, /sdcard and notes.txt give /sdcard/notes.txt.
            activity.getIntent().putExtra("RESULT_PATH",
                    activity.currentPath + "/" + activity.fileNameEdit.getText());
            activity.setResult(ListActivity.RESULT_OK, activity.getIntent());
            activity.finish();
        }
    }
}
