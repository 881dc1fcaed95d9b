package com.evravex.spconnect3;

import android.view.View;

/**
 * Opens the context menu of a sub-site row from its menu button.
 */
class SubsiteContextMenuListener implements View.OnClickListener {

    final SiteContentsFragment.SiteAdapter adapter;

    SubsiteContextMenuListener(SiteContentsFragment.SiteAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Same menu a long press would open. Throws once the fragment is detached, since
        // getActivity() returns null.
        adapter.fragment.getActivity().openContextMenu(v);
    }
}
