package com.evravex.spconnect3;

import android.support.v7.widget.PopupMenu;
import android.view.View;

/**
 * A tap on a favourite's handle (outside re-order mode): a pop-up menu for that row, whose delete
 * item asks for confirmation.
 */
class HandleClickListener implements View.OnClickListener {

    final TreeFragment.FavouritesAdapter owner;
    final int position;

    HandleClickListener(TreeFragment.FavouritesAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.favourites_item_menu);
        // Each tap builds a fresh menu. The delete listener gets this listener, so it can reach
        // the adapter and the row position.
        popup.setOnMenuItemClickListener(new DeleteMenuItemListener(this));
        popup.show();
    }
}
