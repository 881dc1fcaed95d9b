/*
 * Handles searches submitted from the action bar search view. It collapses the menu item, resets
 * the owner's search page to 1 and runs the query from that page. Text changes are ignored.
 */
package com.evravex.spconnect3;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;

// Listener method called when a search is submitted.
class SiteSearchQueryListener implements SearchView.OnQueryTextListener {

    final SiteContentsFragment owner;
    final MenuItem menuItem;

    SiteSearchQueryListener(SiteContentsFragment owner, MenuItem menuItem) {
        this.owner = owner;
        this.menuItem = menuItem;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        menuItem.collapseActionView();
        owner.searchPage = 1;
        owner.executeSearch(query, owner.searchPage);
        // Returning false leaves the search view's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
