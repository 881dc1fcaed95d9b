/*
 * Click handler for a calendar sync dialog button. It hides the soft keyboard for the name field,
 * then, when the fragment has a target listener, calls onDeclined with an empty Bundle and the
 * fragment's request code.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.evravex.spconnect3.FileUtils;

class SaveDialogClickListener implements DialogInterface.OnClickListener {
    final CalendarSyncDialogFragment fragment;
    final EditText nameInput;
    SaveDialogClickListener(CalendarSyncDialogFragment fragment, EditText nameInput) {
        this.fragment = fragment;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FileUtils.hideKeyboard(fragment.getContext(), nameInput);

        if(fragment.targetListener != null) {
            Bundle args = new Bundle();
            fragment.targetListener.onDeclined(args, fragment.requestCode);
        }
    }
}
