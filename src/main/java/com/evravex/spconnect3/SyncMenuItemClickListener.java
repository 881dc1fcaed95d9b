/*
 * Maps the tapped row of the sync menu to its screen: 0 opens calendar sync, 1 contacts sync and 2
 * the video list. Any other position does nothing.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

class SyncMenuItemClickListener implements AdapterView.OnItemClickListener {
    final SyncFragment fragment;

    SyncMenuItemClickListener(SyncFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            fragment.openCalendarSync();
        } else {
            if (position == 1) {
                fragment.openContactsSync();
                return;
            }
            if (position == 2) {
                fragment.openDocumentsSync();
                return;
            }
        }
    }
}
