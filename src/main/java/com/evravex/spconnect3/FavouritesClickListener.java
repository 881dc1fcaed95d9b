/*
 * Opens the bookmark node at the tapped position of a TreeFragment's list; in mode 2 only folders
 * respond to taps.
 */
package com.evravex.spconnect3;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.evravex.spconnect3.bookmarks.BookmarkFolder;
import com.evravex.spconnect3.bookmarks.BookmarkNode;

class FavouritesClickListener implements RecyclerItemClickSupport.ItemClickListener {
    final TreeFragment owner;

    FavouritesClickListener(TreeFragment favf)
    {
        this.owner = favf;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v)
    {
        Log.v("FavouritesFragment", String.format("onItemClicked(%d)", position));
        // The position indexes owner.nodes directly, and the entry is cast to BookmarkNode.
        BookmarkNode node = (BookmarkNode) this.owner.nodes.get(position);
        // In mode 2 a tap on anything but a folder is ignored.
        if(!(node instanceof BookmarkFolder) && this.owner.mode == 2)
            return;

        this.owner.openNode(node, position);
    }
}
