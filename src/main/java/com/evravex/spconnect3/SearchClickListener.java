/*
 * Reruns the document-library query with the current title as the search text, fetching one page
 * of MyApp.pageSize rows and continuing from the host's page token.
 */
package com.evravex.spconnect3;

import android.view.View;

class SearchClickListener implements View.OnClickListener {
    final DocLibFragment host;

    SearchClickListener(DocLibFragment owner) {
        host = owner;
    }

    @Override
    public void onClick(View view) {
        int rowLimit = MyApp.pageSize;
        String query = host.docListState.title;
        host.asyncTask = new SyncTask(9, host, new DownloadListItemsRunnable(host.spList, host.folderUrl, null,
                rowLimit, query, host.contentTypes, host.currentView, false, (host.mode == 1), host.pageToken));
        host.asyncTask.execute();
    }
}
