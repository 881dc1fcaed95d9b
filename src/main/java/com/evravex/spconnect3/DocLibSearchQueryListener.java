/*
 * Starts a document-library search at the first result when a query is submitted from the
 * action-bar search view; text edits are ignored.
 */
package com.evravex.spconnect3;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;

class DocLibSearchQueryListener implements SearchView.OnQueryTextListener {
    final DocLibFragment host;
    final MenuItem menuItem;

    DocLibSearchQueryListener(DocLibFragment owner, MenuItem menuItem2) {
        host = owner;
        menuItem = menuItem2;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Collapsing the action view closes the search field once the query is sent.
        menuItem.collapseActionView();
        // Resetting to 1 makes every new query start at the first result, not at a page left from
        // an earlier search.
        host.searchStartIndex = 1;
        host.search(query, host.searchStartIndex);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
