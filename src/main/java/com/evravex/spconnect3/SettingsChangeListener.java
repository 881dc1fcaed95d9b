/*
 * Listens for changes to the shared preferences and, for each of five known keys, asks the
 * settings activity to refresh that setting's summary; changes to any other key are ignored.
 */
package com.evravex.spconnect3;

import android.content.SharedPreferences;

/**
 * Keeps the summary of a changed setting current while the settings screen is shown.
 */
class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final SettingsActivity activity;

    SettingsChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Called with the key of the changed preference; each literal is compared with equals on its
     * own side, so a null key matches nothing and does nothing.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("USER_AGENT".equals(key)) {
            activity.updateUserAgentSummary();
        } else if ("SET_PAGE_SIZE".equals(key)) {
            activity.updatePageSizeSummary();
        } else if ("SET_CALENDAR_FIRST_DAY_OF_WEEK".equals(key)) {
            activity.updateFirstDayOfWeekSummary();
        } else if ("SET_CACHE_SIZE".equals(key)) {
            activity.updateCacheSizeSummary();
        } else if ("SET_OFFLINE_SYNC_INTERVAL".equals(key)) {
            activity.updateSyncIntervalSummary();
        }
    }
}
