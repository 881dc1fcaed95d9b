/*
 * When the dialog is cancelled, calls cancel(true) on the activity's load task, if that task is
 * not null.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class SelectTermsCancelListener implements DialogInterface.OnCancelListener {
	final SelectTermsActivity owner;

	SelectTermsCancelListener(SelectTermsActivity selectTermsActivity) {
		owner = selectTermsActivity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (owner.loadTask != null) {
			owner.loadTask.cancel(true);
		}
	}
}
