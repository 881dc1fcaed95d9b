/*
 * Close button handler with an empty body; the alert dialog dismisses itself after a button click.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class EventListCloseClickListener implements DialogInterface.OnClickListener {
	final EventListDialogFragment owner;

	EventListCloseClickListener(EventListDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
