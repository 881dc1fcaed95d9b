/*
 * Keeps the owning CacheManager's cacheSizeLevel in step with the SET_CACHE_SIZE preference
 * whenever that preference changes.
 */
package com.evravex.spconnect3;

import android.content.SharedPreferences;

class CacheSizePreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final CacheManager owner;

    CacheSizePreferenceListener(CacheManager x) {owner = x;}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("SET_CACHE_SIZE")) {
            // The preference is stored as a string, so it is parsed here; when absent it defaults
            // to "1", and a non-numeric value makes parseInt throw NumberFormatException.
            owner.cacheSizeLevel = Integer.parseInt(owner.prefs.getString("SET_CACHE_SIZE",
                    "1"));
        }
    }
}
