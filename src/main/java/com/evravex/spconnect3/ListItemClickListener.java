/*
 * Handles taps in the site list: it either returns a chosen site to a waiting fragment, opens
 * settings, asks for missing credentials, or connects to the site.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;

import org.apache.commons.lang3.StringUtils;

class ListItemClickListener implements AdapterView.OnItemClickListener {

    final SiteListFragment fragment;

    ListItemClickListener(SiteListFragment sf) {
        fragment = sf;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // For interactive mode (adding to list), exit as soon as selection made
        if (fragment.mode == 5) {
            @SuppressWarnings("unchecked") SiteConnection s = (SiteConnection) fragment.sites.get(position);
            BundleResultListener resultFrag = (BundleResultListener) fragment.getTargetFragment();
            resultFrag.onResult(s.id, fragment.passthrough);
            ((DialogFragment) fragment.getParentFragment()).dismiss();
            return;
        }

        int count = fragment.sites.size();

        // Positions past the site rows
        if (position >= count) {
            if (position == count) {
                fragment.openSettingsFragment();
                return;
            }
            return;
        }

        @SuppressWarnings("unchecked") SiteConnection s = (SiteConnection) fragment.sites.get(position);

        // Check for missing authentication data
        if (StringUtils.equals(s.password, "")
                && s.authMode != 4
                && s.authMode != 5) {
            Bundle args = new Bundle();
            args.putParcelable("site", s);
            fragment.createDialog(15, args);
            return;
        }
        // Open the site
        fragment.connectToSite(s);
    }
}
