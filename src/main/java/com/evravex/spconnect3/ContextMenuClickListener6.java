package com.evravex.spconnect3;

import android.view.View;

/**
 * Opens the host activity's context menu for the tapped search result row.
 */
class ContextMenuClickListener6 implements View.OnClickListener {
    final DocumentFragment.SearchResultAdapter adapter;

    public void onClick(View view)
    {
        adapter.outer.getActivity().openContextMenu(view);
    }

    ContextMenuClickListener6(DocumentFragment.SearchResultAdapter searchresultadapter)
    {
        adapter = searchresultadapter;
    }
}
