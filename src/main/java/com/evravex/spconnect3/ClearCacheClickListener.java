package com.evravex.spconnect3;

import android.preference.Preference;

/**
 * The "clear file cache" setting: asks for confirmation first (dialog 1), whose Yes button clears.
 */
class ClearCacheClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    ClearCacheClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.showDialog(1);
        // Returning true tells the preference framework the click was handled here.
        return true;
    }
}
