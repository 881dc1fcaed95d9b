/*
 * Cancel-button listener for FavouritesPropertiesDialogFragment that reports a decline to the
 * owner's callback, with the original bundle and the owner's request code; it does nothing when no
 * callback is set.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;

class FavouritePropertiesCancelListener implements DialogInterface.OnClickListener {
	final FavouritesPropertiesDialogFragment owner;
	final Bundle args;
	FavouritePropertiesCancelListener(FavouritesPropertiesDialogFragment viewsettingsdlgfragment, Bundle bundle) {
		owner = viewsettingsdlgfragment;
		args = bundle;
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		if (owner.callback != null) {
			owner.callback.onDeclined(args, owner.requestCode);
			
		}
	}
}
