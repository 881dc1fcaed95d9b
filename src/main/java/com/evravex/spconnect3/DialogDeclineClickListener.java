package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Forwards the negative button to the owning dialog's callback, passing the dialog's request code.
 * Nothing happens when no callback is set.
 */
class DialogDeclineClickListener implements DialogInterface.OnClickListener {
	final ConfirmDialog owner;
	final Bundle args;
	
	DialogDeclineClickListener(ConfirmDialog _owner, Bundle args) {
		owner = _owner;
		// The bundle is kept by reference, so later changes to it show up in what onDeclined
		// receives.
		this.args = args;
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (owner.callback != null)
			owner.callback.onDeclined(args, owner.requestCode);
	}

}
