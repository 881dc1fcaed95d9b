package com.evravex.spconnect3;

import android.database.sqlite.SQLiteDatabase;

/**
 * Singleton access to the SiteContents table, the kept sub-site and list XML of each web (written
 * and read by DataLoader).
 */
public class SiteContentsDao extends ContextHolder {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static SiteContentsDao instance = new SiteContentsDao();

    private SiteContentsDao() {
    }

    public static SiteContentsDao getInstance() {
        return instance;
    }

    /**
     * Deletes the kept contents of every site.
     */
    public void deleteAll() {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        // Failures are only logged, so the caller cannot tell whether any rows were removed.
        try {
            db.delete("SiteContents", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the kept contents of the webs of one site.
     */
    public void deleteSite(int siteKey) {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        try {
            // Rows are matched on SiteId with the key bound as text; a key with no rows deletes
            // nothing.
            db.delete("SiteContents", "SiteId = ?", new String[]{String.valueOf(siteKey)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
