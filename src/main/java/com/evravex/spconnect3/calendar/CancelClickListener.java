/*
 * Negative-button handler for CategoryColorDialog that does nothing, so color edits made in the
 * dialog are not sent back.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final CategoryColorDialog dialog;
	CancelClickListener(CategoryColorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {

	}
}
