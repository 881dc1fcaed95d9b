/*
 * Enables the people picker's Ok button whenever a row is tapped; nothing here disables it again.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

class PeoplePickerItemClickListener implements AdapterView.OnItemClickListener {
	final PeoplePickerActivity activity;
	
	PeoplePickerItemClickListener (PeoplePickerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Enable ok button.
		activity.okButton.setEnabled(true);
	}

}
