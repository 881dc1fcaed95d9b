/*
 * Makes the toolbar back arrow of AddToFavouritesDialogFragment step back through its child
 * fragments, closing the dialog when only the first child is left.
 */
package com.evravex.spconnect3;

import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

class BackButtonClickListener implements View.OnClickListener {
	final AddToFavouritesDialogFragment fragment;
	
	BackButtonClickListener (AddToFavouritesDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
    public void onClick(View view) {
		FragmentManager childFm = fragment.getChildFragmentManager();
		Log.v(AddToFavouritesDialogFragment.TAG, "childFm.getBackStackEntryCount() = " + childFm.getBackStackEntryCount());
		// The first TreeFragment is itself a back-stack entry, so a count of 1 means nothing lies
		// beneath it.
		if (childFm.getBackStackEntryCount() == 1) {
			fragment.dismiss();
		} else {
			childFm.popBackStack();
		}
	}
}
