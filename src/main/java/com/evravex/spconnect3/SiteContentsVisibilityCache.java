package com.evravex.spconnect3;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton store of what the user hid in the contents of a web: the sub-sites ("visible users")
 * and the lists, by root folder ("hidden users"). Kept in a preferences file, one string set per
 * site id, web URL and kind.
 */
public class SiteContentsVisibilityCache extends ContextHolder {

    private static SiteContentsVisibilityCache instance = new SiteContentsVisibilityCache();

    private SiteContentsVisibilityCache() {
    }

    public static SiteContentsVisibilityCache getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return MyApp.getAppContext().getSharedPreferences("SiteContentsVisibility", Context.MODE_PRIVATE);
    }

    private static String key(int siteId, String webUrl, String kind) {
        // The site id comes first because removeSite matches on that prefix. For example, key(5,
        // "W", "webs") gives "5|webs|W".
        return siteId + "|" + kind + "|" + webUrl;
    }

    private List<String> get(int siteId, String webUrl, String kind) {
        // Returns a new list, so callers may change it without touching the stored set. A missing
        // key gives an empty list.
        return new ArrayList<String>(prefs().getStringSet(key(siteId, webUrl, kind), new HashSet<String>()));
    }

    /**
     * add puts the value in the set and otherwise removes it. Adding a value that is already
     * there, or removing one that is missing, still writes the set.
     */
    private void change(int siteId, String webUrl, String kind, String value, boolean add) {
        String key = key(siteId, webUrl, kind);
        // A set returned by getStringSet must not be modified, so the change goes to a copy that
        // is then stored.
        Set<String> values = new HashSet<String>(prefs().getStringSet(key, new HashSet<String>()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        // apply writes to disk later, but the next read through prefs() already sees the new set.
        prefs().edit().putStringSet(key, values).apply();
    }

    /**
     * The URLs of the sub-sites hidden in this web.
     */
    public List<String> getVisibleUsers(int siteId, String webUrl) {
        return get(siteId, webUrl, "webs");
    }

    public void addVisibleUser(int siteId, String webUrl, String subSiteUrl) {
        change(siteId, webUrl, "webs", subSiteUrl, true);
    }

    public void removeVisibleUser(int siteId, String webUrl, String subSiteUrl) {
        change(siteId, webUrl, "webs", subSiteUrl, false);
    }

    /**
     * The root folders of the lists hidden in this web.
     */
    public List<String> getHiddenUsers(int siteId, String webUrl) {
        return get(siteId, webUrl, "lists");
    }

    public void addHiddenUser(int siteId, String webUrl, String listRootFolder) {
        change(siteId, webUrl, "lists", listRootFolder, true);
    }

    public void removeHiddenUser(int siteId, String webUrl, String listRootFolder) {
        change(siteId, webUrl, "lists", listRootFolder, false);
    }

    /**
     * Forgets everything hidden in the webs of a site.
     */
    public void removeSite(int siteId) {
        // One editor collects every removal, so they are all written by a single apply.
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            // The prefix includes the separator so that site 1 does not also clear site 12 ("1|"
            // against "12|").
            if (entry.getKey().startsWith(siteId + "|")) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }
}
