package com.evravex.spconnect3;

import java.util.ArrayList;

/**
 * Runs before the properties of a list favourite are shown: fetches the list's views (hidden ones
 * left out) and stores them, since the properties dialog fills its view choice from the stored
 * views only. target is handed back unchanged. Status 2 marks failure.
 */
public class ItemsLoadTask extends BackgroundTask {
    public SiteConnection site;
    public String siteUrl;
    public String listId;
    public boolean useCache;
    public Object target;
    public ArrayList<ViewInfo> views;

    public ItemsLoadTask(SiteConnection site, String siteUrl, String listId, boolean useCache, Object target) {
        this.site = site;
        this.siteUrl = siteUrl;
        this.listId = listId;
        this.useCache = useCache;
        this.target = target;
    }

    public void run() {
        try {
            views = new ListLoadTask(site, siteUrl, listId, useCache).loadFilteredItems();

            // An empty result is not saved, so views stored earlier for this list stay as they
            // were.
            if (views.size() > 0) {
                ViewTable.getInstance().saveViews(views, site.id, listId);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any failure ends here. views then keeps its previous value, which is null unless it
            // was set before.
            status = 2;
        }
    }
}
