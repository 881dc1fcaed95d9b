package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

// Listener for icon GridView item clicks.
class IconItemClickListener implements AdapterView.OnItemClickListener {

    final DocLibFragment owner;

    IconItemClickListener(DocLibFragment owner) {
        this.owner = owner;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem item = owner.docListState.items.get(position);
        // when displaying icons, clicking on an item causes it to be downloaded to internal storage.
        if (owner.mode == 4) {
            // create the icons folder if it doesn't exist.
            File parentDir = owner.getActivity().getFilesDir();
            File icons = new File(parentDir, "icons");
            // mkdirs does nothing when the folder already exists.
            icons.mkdirs();
            // download the item
            owner.downloadItem(item, false, icons.getAbsolutePath(), false, 5);
        // if item is a folder, then open it.
        } else if (item.isBooleanTrue()) {
            owner.openFolder(item);
        // display the item properties / open the item.
        } else {
            owner.openItem(item);
        }
    }

}
