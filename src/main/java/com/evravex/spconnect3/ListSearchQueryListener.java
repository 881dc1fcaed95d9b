package com.evravex.spconnect3;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;

// Listener for the search box of a list
class ListSearchQueryListener implements SearchView.OnQueryTextListener {

    final DocumentFragment owner;
    final MenuItem menuItem;

    ListSearchQueryListener(DocumentFragment owner, MenuItem menuItem) {
        this.owner = owner;
        this.menuItem = menuItem;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The search view is collapsed first, and each new query starts again from the first
        // result.
        menuItem.collapseActionView();
        owner.searchPage = 1;
        owner.loadSearchResults(query, owner.searchPage);
        // Returning false lets the SearchView carry out its default action as well.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does nothing; a search runs only on submit.
        return false;
    }
}
