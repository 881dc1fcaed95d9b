package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

/**
 * A tapped search hit is loaded (task 34) and then opened read-only, as the context menu's
 * view item does.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

    final CalendarFragment owner;

    ItemClickListener(CalendarFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        SearchResultItem item = owner.searchResults.get(position);

        HashMap<String, ListInfo> splists = new HashMap<String, ListInfo>();
        // The task gets only the calendar's own list, keyed by its root folder.
        splists.put(owner.spList.rootFolder, owner.spList);

        ItemLoadTask task = new ItemLoadTask(owner.site, owner.siteUrl, item, splists, owner.contentTypes, false, MyApp.useCache, null, 8);
        // A new task replaces owner.loadTask without cancelling an earlier one, so repeated taps
        // can start several loads.
        owner.loadTask = new SyncTask(34, owner, task);
        owner.loadTask.execute();
    }
}
