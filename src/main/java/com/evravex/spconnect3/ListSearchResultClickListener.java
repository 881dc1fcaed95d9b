/*
 * When a search result is tapped, loads that item in the background unless the result is a
 * container, which is ignored here. The tapped position indexes `fragment.searchResults` directly,
 * so the adapter must list those results in the same order.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class ListSearchResultClickListener implements AdapterView.OnItemClickListener {
    final DocumentFragment fragment;
    
    ListSearchResultClickListener(final DocumentFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        final SearchResultItem searchResultItem = this.fragment.searchResults.get(n);
        if (!searchResultItem.isContainer) {
            final HashMap<String, ListInfo> hashMap = new HashMap<String, ListInfo>();
            // The map passed to the load holds only the fragment's current list, keyed by its root
            // folder.
            hashMap.put(this.fragment.spList.rootFolder, this.fragment.spList);
            // The task is stored on the fragment before it is started, so the fragment holds a
            // reference to the running task.
            this.fragment.currentTask = new SyncTask(34, this.fragment, new ItemLoadTask(this.fragment.site, this.fragment.siteUrl, searchResultItem, hashMap, this.fragment.contentTypes, false, MyApp.useCache, null, 8));
            this.fragment.currentTask.execute(new Void[0]);
        }
    }
}
