/*
 * Handles the toolbar menu of an AddFavouritesDialogFragment. Cancel only dismisses the dialog,
 * while add_favourites first hands the selection over through deliverSelection and then dismisses.
 */
package com.evravex.spconnect3;

import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

class MenuItemClickHandler implements Toolbar.OnMenuItemClickListener {
    final AddFavouritesDialogFragment fragment;

    MenuItemClickHandler(AddFavouritesDialogFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handle item selections
        Log.v(AddFavouritesDialogFragment.TAG, "item = " + item);
        switch (item.getItemId()) {
            case R.id.cancel:
                fragment.dismiss();
                break;
            case R.id.add_favourites:
                fragment.deliverSelection();
                fragment.dismiss();
                break;
            default:
                break;
        }
        // true is returned for every item, unknown ids included, so each click counts as consumed.
        return true;
    }
}
