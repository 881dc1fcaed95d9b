package com.evravex.spconnect3;

import android.view.View;

/**
 * Opens the context menu of a list or library row from its menu button.
 */
class ListContextMenuListener implements View.OnClickListener {

    final SiteContentsFragment.SpListAdapter adapter;

    ListContextMenuListener(SiteContentsFragment.SpListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // getActivity() is null once the fragment is detached, so a tap must only reach here while
        // it is attached.
        adapter.fragment.getActivity().openContextMenu(v);
    }
}
