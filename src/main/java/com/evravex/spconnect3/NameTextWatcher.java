/*
 * Enables the people-picker dialog's search button only while its name field is non-empty,
 * checking again after every edit.
 */
package com.evravex.spconnect3;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the dialog's search button while the name field holds some text.
 */
class NameTextWatcher implements TextWatcher {
    final PeoplePickerDialogFragment fragment;

    NameTextWatcher(PeoplePickerDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    public void afterTextChanged(Editable editable)
    {
        // Any character, even a space, enables the button; deleting the last character gives
        // length 0 and disables it.
        fragment.searchButton.setEnabled(editable.length() > 0);
    }

    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    public void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }
}
