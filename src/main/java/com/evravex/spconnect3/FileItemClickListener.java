package com.evravex.spconnect3;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

// Listener for clicks on the picture grid's cells.
class FileItemClickListener implements RecyclerItemClickSupport.ItemClickListener {

    final DocLibFragment owner;

    FileItemClickListener(DocLibFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View view) {
        // the footer holds the "more" button, which has its own listener
        if (owner.pictureAdapter.isFooterPosition(position)) {
            return;
        }
        // With the footer skipped, a position indexes docListState.items directly, so the adapter
        // must show exactly those items in order.
        ListItem item = owner.docListState.items.get(position);
        // when picking an icon, clicking on a picture downloads it to internal storage.
        if (owner.mode == 4) {
            // mkdirs does nothing when files/icons already exists.
            File icons = new File(owner.getActivity().getFilesDir(), "icons");
            icons.mkdirs();
            owner.downloadItem(item, false, icons.getAbsolutePath(), false, 5);
        // if item is a folder, then open it.
        } else if (item.isBooleanTrue()) {
            owner.openFolder(item);
        // open the picture.
        } else {
            owner.openItem(item);
        }
    }
}
