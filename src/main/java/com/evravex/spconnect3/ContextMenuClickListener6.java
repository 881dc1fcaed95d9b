package com.evravex.spconnect3;

import android.view.View;

/**
 * Opens the host activity's context menu for the tapped search result row.
 */
class ContextMenuClickListener6 implements View.OnClickListener {
    final ListItemsFragment.SearchResultAdapter adapter;

    public void onClick(View view)
    {
        adapter.this$0.getActivity().openContextMenu(view);
    }

    ContextMenuClickListener6(ListItemsFragment.SearchResultAdapter searchresultadapter)
    {
        adapter = searchresultadapter;
    }
}
