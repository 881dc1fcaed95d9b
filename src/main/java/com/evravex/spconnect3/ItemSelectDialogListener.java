/*
 * Dismisses the choice dialog, then passes the tapped choice, the passthrough Bundle and the
 * dialog's selectedIndex (not which) to the listener, if one is set.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class ItemSelectDialogListener implements DialogInterface.OnClickListener {
	final ChoiceDialogFragment dialog;
	
	ItemSelectDialogListener(ChoiceDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
        if (this.dialog.choiceListener != null) {
            this.dialog.choiceListener.onChoiceSelected(this.dialog.choices.get(which), this.dialog.passthroughBundle, this.dialog.selectedIndex);
        }
	}
}
