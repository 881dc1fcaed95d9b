/*
 * Negative button of a confirm dialog: hands the saved args and the dialog's request code back
 * through the callback's onDeclined.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;

class DeclineButtonListener implements DialogInterface.OnClickListener{
	final ConfirmDialogFragment owner;
	final Bundle args;

	DeclineButtonListener(ConfirmDialogFragment dialog, Bundle args2)
	{
		this.owner = dialog;
		this.args = args2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// With no callback set, the tap reports nothing.
		if(this.owner.callback != null)
			this.owner.callback.onDeclined(this.args, this.owner.requestCode);
	}
}
