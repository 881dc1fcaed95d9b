/*
 * On click, starts a background load of the owner's list items as task 9. It uses the app page
 * size, the list state title as sort order, and the current folder, content types, view and page
 * token. Whether the load runs in mode 1 depends on the owner's mode.
 */
package com.evravex.spconnect3;

import android.view.View;

// Event listener which starts loading the list items.
class StartTaskClickListener implements View.OnClickListener {

    final DocLibFragment owner;

    StartTaskClickListener(DocLibFragment owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        int pageSize = MyApp.pageSize;
        String orderBy = owner.docListState.title;
        ListInfo filterList = owner.spList;
        BackgroundTask task2 = new DownloadListItemsRunnable(filterList, owner.folderUrl, null, pageSize, orderBy, owner.contentTypes, owner.currentView, false, owner.mode == 1, owner.pageToken);
        owner.asyncTask = new SyncTask(9, owner, task2);
        owner.asyncTask.execute();
    }
}
