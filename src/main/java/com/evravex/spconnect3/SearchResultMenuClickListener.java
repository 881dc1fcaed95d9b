package com.evravex.spconnect3;

import android.app.Activity;
import android.view.View;

/**
 * Opens the context menu of a search result row of a library from its menu button.
 */
class SearchResultMenuClickListener implements View.OnClickListener {

    final DocLibFragment.SearchResultAdapter adapter;

    SearchResultMenuClickListener(DocLibFragment.SearchResultAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The clicked menu button is the view whose context menu opens. A context that is not an
     * Activity makes the cast throw ClassCastException.
     */
    @Override
    public void onClick(View v) {
        // The adapter was made with the fragment's activity as its context.
        ((Activity) adapter.getContext()).openContextMenu(v);
    }
}
