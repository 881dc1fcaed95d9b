package com.evravex.spconnect3;

import android.view.View;

/**
 * Cancel button of the people picker dialog: stops a running search, tells the listener that
 * nothing was picked and closes the dialog.
 */
class PeoplePickerCancelClickListener implements View.OnClickListener {
    final PeoplePickerDialogFragment fragment;

    PeoplePickerCancelClickListener(PeoplePickerDialogFragment peoplepickerdialogfragment)
    {
        fragment = peoplepickerdialogfragment;
    }

    public void onClick(View view)
    {
        // A running search is cancelled so it stops working for a closed dialog. The listener is
        // told before the dismissal.
        if(fragment.searchTask != null)
            fragment.searchTask.cancel(true);
        if(fragment.listener != null)
            fragment.listener.onPickCancelled();
        fragment.dismiss();
    }
}
