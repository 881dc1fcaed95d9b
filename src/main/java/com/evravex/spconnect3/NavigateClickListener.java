/*
 * Click handler that asks the owning PropertiesFragment to open its file picker dialog on every
 * click.
 */
package com.evravex.spconnect3;

import android.view.View;

class NavigateClickListener implements View.OnClickListener {
	final PropertiesFragment owner;

	NavigateClickListener(PropertiesFragment _owner) {
		owner = _owner;
    }
	
	@Override
	public void onClick(View v) {
		owner.showFilePickerDialog();
    }
	
}
