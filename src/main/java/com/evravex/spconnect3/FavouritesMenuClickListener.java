/*
 * Toolbar menu handler for the add-to-favourites dialog: the add item submits the bookmark and
 * then dismisses, and the cancel item only dismisses.
 */
package com.evravex.spconnect3;

import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

class FavouritesMenuClickListener implements Toolbar.OnMenuItemClickListener {

    final AddToFavouritesDialogFragment fragment;

    FavouritesMenuClickListener(AddToFavouritesDialogFragment theFragment) {
        fragment = theFragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        Log.v(AddToFavouritesDialogFragment.TAG, "item = " + item);

        switch (item.getItemId()) {
            case R.id.add_favourites:
                fragment.submitBookmark();
                fragment.dismiss();
                break;
            case R.id.cancel:
                fragment.dismiss();
                break;
        }

        // Returns true for every item, including ids that match neither case, so each click counts
        // as handled.
        return true;
    }
}
