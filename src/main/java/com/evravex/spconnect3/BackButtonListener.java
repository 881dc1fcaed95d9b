/*
 * Handles the dialog toolbar's back arrow. With one child back stack entry, which is the first
 * child, it dismisses the dialog; at any other count it pops one child.
 */
package com.evravex.spconnect3;

import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

class BackButtonListener implements View.OnClickListener {
    final AddFavouritesDialogFragment fragment;

    BackButtonListener(AddFavouritesDialogFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        FragmentManager childFm = fragment.getChildFragmentManager();
        Log.v(AddFavouritesDialogFragment.TAG, "childFm.getBackStackEntryCount() = " + childFm.getBackStackEntryCount());
        if (childFm.getBackStackEntryCount() == 1) {
            fragment.dismiss();
        } else {
            // step back inside the child fragment stack
            childFm.popBackStack();
        }
    }
}
