package com.evravex.spconnect3;

import android.view.View;

/**
 * The settings toolbar's back arrow: closes the settings screen, as the home item does.
 */
class ToolbarNavigationListener implements View.OnClickListener {

    final SettingsActivity activity;

    ToolbarNavigationListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only finishes; no result is set for the caller.
        activity.finish();
    }
}
