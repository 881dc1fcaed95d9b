package com.evravex.spconnect3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Singleton access to the Lists table, which holds one row per (SiteId, ListId) pair with ListXML,
 * ViewId and DisplayPropertiesCount columns filled in independently.
 */
public class ListTable extends ContextHolder {

    //region Private Variables ----------------------------------------------

    private static ListTable instance = new ListTable();

    //endregion

    //region Constructor ---------------------------------------------------

    private ListTable() {
    }

    //endregion

    //region Public Methods -----------------------------------------------

    /**
     * Returns the singleton instance.
     *
     * @return the list table
     */
    public static ListTable getInstance() {
        return instance;
    }

    /**
     * Save list xml into database.
     *
     * @param listXml list xml
     * @param siteKey site key
     * @param listId  list id
     */
    public void saveListXml(String listXml, int siteKey, String listId) {
        // Upsert pattern: look the row up first, then insert or update only the ListXML column, so
        // the row's other columns are left as they are when it already exists.
        Cursor c = null;
        try {
            SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
            boolean needInsert = true;
            String sql = "SELECT listId FROM Lists WHERE SiteId = ? AND ListId = ?";

            c = db.rawQuery(sql, new String[]{String.valueOf(siteKey), listId});
            // Any match means the row exists; the cursor is closed early here and closed again in
            // the finally block.
            if (c.getCount() > 0) {
                needInsert = false;
                c.close();
            }

            // On insert the key columns are added to these values; on update only ListXML is
            // written, so the key never changes.
            ContentValues cv = new ContentValues(1);
            cv.put("ListXML", listXml);
            if (needInsert) {
                cv.put("SiteId", Integer.toString(siteKey));
                cv.put("ListId", listId);
                db.insert("Lists", null, cv);
            } else {
                db.update("Lists", cv, "SiteId=? AND ListId=?",
                        new String[]{Integer.toString(siteKey), listId});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Get list xml
     *
     * @param siteKey site key
     * @param listId  list id
     * @return The list xml string. Or null, if not found or on errors.
     */
    public String getListXml(int siteKey, String listId) {
        // Unlike the save methods, the query runs outside the try block, so a failure opening the
        // database or running the query reaches the caller instead of yielding null.
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        String sql = "select ListXml from Lists where SiteId = ? AND listId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{Integer.toString(siteKey), listId});
        String listXml = null;

        try {
            // Only the first matching row is read; a missing row leaves the result null.
            if (cursor.moveToNext()) {
                listXml = cursor.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return listXml;
    }

    /**
     * Get view id
     *
     * @param siteKey site key
     * @param listId  list id
     * @return The view id string. Or null, if not found or on errors.
     */
    public String getViewId(int siteKey, String listId) {
        // Same lookup shape as getListXml, reading the ViewId column instead.
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        String sql = "select ViewId from Lists where SiteId = ? AND listId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{Integer.toString(siteKey), listId});
        String viewId = null;

        try {
            if (cursor.moveToNext()) {
                viewId = cursor.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return viewId;
    }

    /**
     * Save view id into database.
     *
     * @param viewId  view id string.
     * @param siteKey site key
     * @param listId  list id
     */
    public void saveViewId(String viewId, int siteKey, String listId) {
        // Same upsert pattern as saveListXml, writing only ViewId, so ListXML and the count
        // survive an update.
        Cursor c = null;
        try {
            SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
            boolean needInsert = true;
            String sql = "SELECT listId FROM Lists WHERE SiteId = ? AND ListId = ?";

            c = db.rawQuery(sql, new String[]{String.valueOf(siteKey), listId});
            if (c.getCount() > 0) {
                needInsert = false;
                c.close();
            }

            ContentValues cv = new ContentValues(1);
            cv.put("ViewId", viewId);
            if (needInsert) {
                cv.put("SiteId", Integer.toString(siteKey));
                cv.put("ListId", listId);
                db.insert("Lists", null, cv);
            } else {
                db.update("Lists", cv, "SiteId=? AND ListId=?",
                        new String[]{Integer.toString(siteKey), listId});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Save display property count of a list into database.
     *
     * @param displayPropertiesCount display properties count
     * @param siteKey                site key
     * @param listId                 list id
     */
    public void saveDisplayPropertiesCount(int displayPropertiesCount, int siteKey, String listId) {
        // Same upsert pattern, writing only DisplayPropertiesCount.
        Cursor c = null;
        try {
            SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
            boolean needInsert = true;
            String sql = "SELECT listId FROM Lists WHERE SiteId = ? AND ListId = ?";

            c = db.rawQuery(sql, new String[]{String.valueOf(siteKey), listId});
            if (c.getCount() > 0) {
                needInsert = false;
                c.close();
            }

            ContentValues cv = new ContentValues(1);
            // Stored as given, so a -1 from getDisplayPropertiesCount written back is stored as -1
            // rather than left empty.
            cv.put("DisplayPropertiesCount", displayPropertiesCount);
            if (needInsert) {
                cv.put("SiteId", Integer.toString(siteKey));
                cv.put("ListId", listId);
                db.insert("Lists", null, cv);
            } else {
                db.update("Lists", cv, "SiteId=? AND ListId=?",
                        new String[]{Integer.toString(siteKey), listId});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Get display properties count of a list
     *
     * @param siteKey site key
     * @param listId  list id
     * @return The display properties count. Or -1 if not found or on errors.
     */
    public int getDisplayPropertiesCount(int siteKey, String listId) {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        String sql = "select DisplayPropertiesCount from Lists where SiteId = ? AND listId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{Integer.toString(siteKey), listId});
        // -1 is the "not found" result; a stored value of -1 reads back the same way.
        int displayPropertiesCount = -1;

        try {
            if (cursor.moveToNext()) {
                displayPropertiesCount = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return displayPropertiesCount;
    }

    /**
     * Clear and delete all list data.
     */
    public void clearAll() {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        try {
            db.delete("Lists", null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delete list data belongs to a site.
     *
     * @param siteKey site key
     */
    public void deleteBySite(int siteKey) {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        try {
            db.delete("Lists", "SiteId=?",
                    new String[]{Integer.toString(siteKey)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delete a list data.
     *
     * @param siteKey site key
     * @param listId  list id
     */
    public void deleteByList(int siteKey, String listId) {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        try {
            db.delete("Lists", "SiteId=? AND ListId=?",
                    new String[]{Integer.toString(siteKey), listId});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion

}
