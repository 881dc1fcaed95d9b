package com.evravex.spconnect3;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;

class SearchQueryListener implements SearchView.OnQueryTextListener {

    final CalendarFragment owner;
    final MenuItem searchItem;

    SearchQueryListener(CalendarFragment x, MenuItem i) {
        owner = x;
        searchItem = i;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Hide the search box
        searchItem.collapseActionView();
        // Trigger search task
        owner.calendarMode = 5;
        // A new query always starts from page 1.
        owner.searchPage = 1;
        owner.fetchSearch(s, owner.searchPage);
        // Returning false leaves the default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // No op - keyword typing will be ignore, user needs to hit enter to go
        return false;
    }
}
