/*
 * Cancels the people picker's current task, calling `cancel(true)`, when the picker's dialog is
 * cancelled; if no task is set, nothing happens.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class CancelPickerListener implements DialogInterface.OnCancelListener {
    final PeoplePickerActivity activity;
    
    CancelPickerListener(final PeoplePickerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        if (this.activity.currentTask != null) {
            this.activity.currentTask.cancel(true);
        }
    }
}
