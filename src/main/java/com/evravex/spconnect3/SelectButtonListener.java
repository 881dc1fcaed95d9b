package com.evravex.spconnect3;

import android.app.ListActivity;
import android.view.View;

/**
 * The Select button: returns the path of the tapped file as RESULT_PATH and closes the picker.
 */
class SelectButtonListener implements View.OnClickListener {

    final FileDialogActivity activity;

    SelectButtonListener(FileDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // With no file tapped yet the button does nothing and the picker stays open.
        if (activity.selectedFile != null) {
            // The picker's own intent is returned as the result.
            activity.getIntent().putExtra("RESULT_PATH", activity.selectedFile.getPath());
            activity.setResult(ListActivity.RESULT_OK, activity.getIntent());
            activity.finish();
        }
    }
}
