/*
 * Click listener that opens a context menu anchored to the tapped view, through the activity that
 * hosts the adapter's fragment.
 */
package com.evravex.spconnect3;

import android.view.View;

class SiteSearchResultMenuClickListener implements View.OnClickListener
{
    final SiteContentsFragment.SearchResultAdapter adapter;

    SiteSearchResultMenuClickListener(SiteContentsFragment.SearchResultAdapter adapter)
    {
        this.adapter = adapter;
    }

    public void onClick(View view)
    {
        adapter.fragment.getActivity().openContextMenu(view);
    }
}
