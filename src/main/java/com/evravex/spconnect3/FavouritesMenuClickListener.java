package com.evravex.spconnect3;

import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

class FavouritesMenuClickListener implements Toolbar.OnMenuItemClickListener {

    final AddFavouritesDialogFragment2 fragment;

    FavouritesMenuClickListener(AddFavouritesDialogFragment2 theFragment) {
        fragment = theFragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        Log.v(AddFavouritesDialogFragment2.TAG, "item = " + item);

        switch (item.getItemId()) {
            case R.id.add_favourites:
                fragment.submitBookmark();
                fragment.dismiss();
                break;
            case R.id.cancel:
                fragment.dismiss();
                break;
        }

        return true;
    }
}
