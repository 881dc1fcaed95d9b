package com.evravex.spconnect3;

import android.content.DialogInterface;

/**
 * Close-button handler. Closing is left to the dialog, so it does nothing else.
 */
class DismissClickListener2 implements DialogInterface.OnClickListener {
	final EventListDialogFragment owner;

	DismissClickListener2(EventListDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
