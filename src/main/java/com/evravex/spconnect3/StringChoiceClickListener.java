/*
 * Item click handler for StringChoiceDialogFragment that dismisses the dialog, then passes the
 * caller's bundle and the clicked position to the owner's listener when one is set.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;

class StringChoiceClickListener implements DialogInterface.OnClickListener {
	
	final StringChoiceDialogFragment owner;
	final Bundle args;
	
	StringChoiceClickListener(StringChoiceDialogFragment choicedialogfragment3, Bundle bundle) {
		owner = choicedialogfragment3;
		args = bundle;
	}

	public void onClick(DialogInterface dialoginterface, int i) {
		dialoginterface.dismiss();
		if (owner.listener != null) {
			owner.listener.onChoiceSelected(args, i);
		}
	}
}
