/*
 * Reports a press of the negative button to the ChoiceItemsDialogFragment's listener. It passes
 * back the stored arguments and the fragment's request code so the listener can tell which request
 * was declined.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;

class ChoiceNegativeClickListener implements DialogInterface.OnClickListener {
	final ChoiceItemsDialogFragment owner;
	final Bundle arguments;

	ChoiceNegativeClickListener (ChoiceItemsDialogFragment owner, Bundle arguments) {
		this.owner = owner;
		this.arguments = arguments;
	}
	   
	@Override
    public void onClick(DialogInterface dialog, int which) {
		// With no listener set, the press does nothing.
		if (owner.listener != null)
			owner.listener.onDeclined(
				arguments, owner.requestCode);
	}
}
