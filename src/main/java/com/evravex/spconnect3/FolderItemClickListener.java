package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

// Listener method for clicks on the search results listview.
class FolderItemClickListener implements AdapterView.OnItemClickListener {

    final DocLibFragment owner;

    FolderItemClickListener(DocLibFragment owner) {
        this.owner = owner;
    }

    /**
     * Documents are opened or downloaded; among non-documents, only picture library items are
     * loaded, and all other results are ignored.
     */
    public void onItemClick(AdapterView<?> list, View view, final int position, long id) {
        SearchResultItem item = (SearchResultItem) owner.searchResults.get(position);
        // open the document in the viewer
        if (item.isDocument) {
            String ext = FileUtils.getFileExtension(item.path);
            // if the document is a web part page then show it in a WebFragment without downloading it.
            if (StringUtils.equalsIgnoreCase(ext, "aspx")) {
                Bundle args = new Bundle();
                args.putParcelable("Site", owner.site);
                args.putString("ows_EncodedAbsUrl", FileUtils.encodeUrl(item.path));
                owner.startFragment(owner, WebFragment.class.getName(), args);
            // download the item and launch an intent to open it.
            } else {
                // Unlike the site search listener, this path does not check whether storage is
                // writable before downloading.
                owner.downloadUrl(item.getUrl(), FileUtils.encodeUrl(item.path), MyApp.getTempDir().getAbsolutePath(), false, 2);
            }
        // load picture library items directly.
        } else if (StringUtils.equalsIgnoreCase(item.contentClass, "STS_ListItem_PictureLibrary")) {
            HashMap<String, ListInfo> listsByFolder = new HashMap<String, ListInfo>();
            // The lookup map holds only the current list, keyed by its root folder, since the
            // result belongs to this library.
            listsByFolder.put(owner.spList.rootFolder, owner.spList);
            // This map is built but not used.
            Map<String,String> options = new HashMap<String,String>();
            // List type 29 is the one used for picture library items.
            owner.asyncTask = new SyncTask(34, owner, new ItemLoadTask(owner.site, owner.siteUrl, item, listsByFolder, owner.contentTypes, false, MyApp.useCache, null, 29));
            owner.asyncTask.execute();
        }
    }

    ;

}
