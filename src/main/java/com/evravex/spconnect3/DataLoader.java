package com.evravex.spconnect3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the contents of a web: its lists and its sub-sites (task 18). With useCache the XML kept
 * in the SiteContents table is used when there is any; what is fetched from the server is kept
 * there. Status 1 is success, 2 failure.
 */
public class DataLoader extends BackgroundTask {

    // kind that loads the lists only
    static final int LISTS_ONLY = 2;

    private final SiteConnection site;
    private final String webUrl;
    private final boolean useCache;
    private final int kind;

    // what the caller passed along, handed back with the result
    public Object tag;

    // lists in primaryItems, sub-sites in secondaryItems
    public SearchResults result;

    public DataLoader(SiteConnection site, String webUrl, boolean useCache) {
        // Kind 0 loads both lists and sub-sites; tag is null.
        this(site, webUrl, useCache, 0, null);
    }

    public DataLoader(SiteConnection site, String webUrl, boolean useCache, int kind, Object tag) {
        this.site = site;
        this.webUrl = webUrl;
        this.useCache = useCache;
        this.kind = kind;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            String listsXml = null;
            String websXml = null;
            if (useCache) {
                String[] cached = readCache();
                if (cached != null) {
                    websXml = cached[0];
                    listsXml = cached[1];
                }
            }

            boolean fetched = false;
            // The cache counts only if the list XML is non-empty and, unless the kind is
            // LISTS_ONLY, the sub-site XML is non-null; an empty sub-site string still counts as
            // cached. Otherwise both are fetched again together.
            if (isEmpty(listsXml) || (kind != LISTS_ONLY && websXml == null)) {
                listsXml = (String) SpWebServiceUtil.getListCollection(site, webUrl)[0];
                websXml = kind != LISTS_ONLY ? (String) SpWebServiceUtil.getWebCollection(site, webUrl)[0] : null;
                fetched = true;
            }

            // An empty list collection means the server refused or failed the call.
            if (isEmpty(listsXml) || cancelled) {
                status = 2;
                return;
            }

            List<ListInfo> lists = SpXmlParser.parseLists(site, webUrl, listsXml);
            // An empty sub-site XML or a null from parseWebs both give an empty list.
            List<SubWeb> webs = !isEmpty(websXml) ? SubWeb.parseWebs(websXml) : new ArrayList<SubWeb>();
            result = new SearchResults(lists, webs != null ? webs : new ArrayList<SubWeb>());

            // Only fresh data is written, and only after parsing it succeeded, so a cache hit is
            // not rewritten and XML whose parsing throws is never kept.
            if (fetched)
                writeCache(websXml, listsXml);
            status = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            status = 2;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The kept sub-site and list XML of this web, or null when none is kept.
     */
    private String[] readCache() {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        Cursor c = db.query("SiteContents", new String[] { "SubSitesXML", "ListsXML" },
                "SiteId = ? AND SiteUrl = ?", new String[] { String.valueOf(site.id), webUrl },
                null, null, "_id DESC", "1");
        try {
            if (c.moveToNext())
                return new String[] { c.getString(0), c.getString(1) };
            return null;
        } finally {
            c.close();
        }
    }

    private void writeCache(String websXml, String listsXml) {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        String[] key = new String[] { String.valueOf(site.id), webUrl };
        ContentValues values = new ContentValues();
        values.put("SiteId", site.id);
        values.put("SiteUrl", webUrl);
        values.put("SubSitesXML", websXml);
        values.put("ListsXML", listsXml);
        db.beginTransaction();
        try {
            // Delete and insert share one transaction, which keeps one row per site and URL; if
            // anything throws first, the delete is rolled back.
            db.delete("SiteContents", "SiteId = ? AND SiteUrl = ?", key);
            db.insert("SiteContents", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
