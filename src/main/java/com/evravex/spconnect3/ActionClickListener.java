/*
 * Click handler that asks the owning SiteListFragment to add a new site whenever the bound view is
 * tapped.
 */
package com.evravex.spconnect3;

import android.view.View;

class ActionClickListener implements View.OnClickListener {

    final SiteListFragment fragment;

    ActionClickListener(SiteListFragment x) {
        fragment = x;

    }

    @Override
    public void onClick(View v) {
       fragment.addSite();
    }
}
