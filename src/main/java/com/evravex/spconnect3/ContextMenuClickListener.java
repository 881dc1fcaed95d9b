/*
 * Lets a plain tap on a list row control open the context menu that the fragment's activity has
 * registered for that view.
 */
package com.evravex.spconnect3;

import android.view.View;

class ContextMenuClickListener implements View.OnClickListener {

    final SiteListFragment.SiteListAdapter holder;

    ContextMenuClickListener(SiteListFragment.SiteListAdapter h) {
        this.holder = h;
    }

    @Override
    public void onClick(View v) {
        holder.fragment.getActivity().openContextMenu(v);
    }
}
