package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;

// Class to listen for clicks on the search result ListView
class SiteSearchResultClickListener implements AdapterView.OnItemClickListener {

    final SiteContentsFragment owner;

    SiteSearchResultClickListener(SiteContentsFragment owner) {
        this.owner = owner;
    }

    /**
     * Documents are opened or downloaded, plain list items are loaded, and container results are
     * ignored.
     */
    public void onItemClick(AdapterView<?> list, View view, final int position, long id) {
        // The position indexes searchResults directly, so the list view must show that list in the
        // same order.
        SearchResultItem item = (SearchResultItem) owner.searchResults.get(position);
        // open the document in the viewer
        if (item.isDocument) {
            String ext = FileUtils.getFileExtension(item.path);
            // if the document is a web part page then show it in a WebFragment without downloading it.
            if (StringUtils.equalsIgnoreCase(ext, "aspx")) {
                Bundle args = new Bundle();
                args.putParcelable("Site", owner.site);
                // The path is encoded before it is used as the page URL.
                args.putString("ows_EncodedAbsUrl", FileUtils.encodeUrl(item.path));
                owner.startFragment(owner, WebFragment.class.getName(), args);
            // download the item and launch an intent to open it.
            } else {
                // Downloads go to the temporary directory, so when external storage is not
                // writable a message is shown instead of starting the download.
                if (MyApp.storageWritable) {
                    // Both the item URL and its encoded path are passed, and the file lands in the
                    // temporary directory.
                    owner.downloadFile(item.getUrl(), FileUtils.encodeUrl(item.path), MyApp.getTempDir().getAbsolutePath(), false, 2);
                } else {
                    owner.showMessageDialog("", owner.getString(R.string.external_storage_unavailable));
                }
            }
        // load the list item and show it.
        } else if (!item.isContainer) {
            // This map is built but never passed on.
            HashMap<String,String> options = new HashMap<String,String>();
            // List type 8 is used for ordinary items, and 29 replaces it for picture library
            // items.
            int listType=8;
            // picture library items are loaded with list type 29
            if (StringUtils.equalsIgnoreCase(item.contentClass, "STS_ListItem_PictureLibrary")) {
                listType=29;
            }
            // Task id 34 tells the owner which load finished. The task is kept in currentTask so
            // the owner can reach it.
            owner.currentTask = new SyncTask(34, owner, new ItemLoadTask(owner.site, owner.spSite.url, item, owner.listsByTitle, null, true, MyApp.useCache, null, listType));
            owner.currentTask.execute();
        }
    }

}
