package com.evravex.spconnect3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Singleton access to the Views table, which can hold several XML rows per list.
 */
public class ViewTable extends ContextHolder {

    //region Private Variables --------------------------------------------

    private static ViewTable instance = new ViewTable();

    //endregion

    //region Constructor --------------------------------------------------

    private ViewTable() {
    }

    //endregion

    //region Public Methods ----------------------------------------------

    /**
     * Returns the singleton instance.
     *
     * @return the view table
     */
    public static ViewTable getInstance() {
        return instance;
    }

    /**
     * Save views into database.
     *
     * @param views   view element xml array.
     * @param siteKey site key
     * @param listId  list id
     */
    public void saveViews(ArrayList<ViewInfo> views, int siteKey, String listId) {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        try {
            // Replaces all stored views for the list. The delete matches on ListID only, so rows
            // with that list id under other sites are removed too, while inserts are tagged with
            // siteKey.
            db.delete("Views", "ListID=?",
                    new String[]{listId});
            // An empty views list leaves the list with no stored views after the delete.
            for (ViewInfo view : views) {
                ContentValues values = new ContentValues();
                values.put("SiteId", String.valueOf(siteKey));
                values.put("ListId", listId);
                values.put("XML", view.xml);
                db.insert("Views", "ListID", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get view element xml array.
     *
     * @param siteKey site key
     * @param listId  list id
     * @return The view element xml array.
     */
    public ArrayList<String> getViews(int siteKey, String listId) {
        ArrayList<String> views = new ArrayList<String>();
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        Cursor c = null;
        try {
            c = db.query("Views",
                    new String[]{"XML"},
                    "SiteId=? AND ListID = ?",
                    new String[]{String.valueOf(siteKey), listId},
                    null,
                    null,
                    null);
            // Rows come back in SQLite's default order, with no ORDER BY given; no match yields an
            // empty list, never null.
            while (c.moveToNext()) {
                views.add(c.getString(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return views;
    }

    /**
     * Delete a list views data.
     *
     * @param siteKey site key
     * @param listId  list id
     */
    public void deleteByList(int siteKey, String listId) {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        try {
            db.delete("Views",
                    "SiteId=? AND ListId=?",
                    new String[]{String.valueOf(siteKey), listId});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delete list views data belongs to a site.
     *
     * @param siteKey site key
     */
    public void deleteBySite(int siteKey) {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        try {
            db.delete("Views", "SiteId=?",
                    new String[]{String.valueOf(siteKey)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clear and delete all views data.
     */
    public void clearAll() {
        MyApp.getAppContext();
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        try {
            db.delete("Views", null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion

}
