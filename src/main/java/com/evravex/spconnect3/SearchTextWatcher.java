package com.evravex.spconnect3;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the picker's search button while the name field holds some text.
 */
class SearchTextWatcher implements TextWatcher {
	final PeoplePickerActivity activity;

	SearchTextWatcher(PeoplePickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any text counts, even only spaces. Clearing the field disables the button again.
		activity.searchButton.setEnabled(s.length() > 0);
	}

	/**
	 * Only the final text matters, so the other callbacks stay empty.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
