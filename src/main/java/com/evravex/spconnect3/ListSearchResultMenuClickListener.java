/*
 * Click handler for search result rows that opens the activity's context menu for the clicked
 * view, reached through the adapter's fragment.
 */
package com.evravex.spconnect3;

import android.view.View;

class ListSearchResultMenuClickListener implements View.OnClickListener {
    final DocumentFragment.SearchResultAdapter adapter;

    public void onClick(View view)
    {
        adapter.fragment.getActivity().openContextMenu(view);
    }

    ListSearchResultMenuClickListener(DocumentFragment.SearchResultAdapter searchresultadapter)
    {
        adapter = searchresultadapter;
    }
}
