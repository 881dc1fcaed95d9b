package com.evravex.spconnect3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to manage access to the SharePoint Sites that the app may connect to.
 */
@SuppressWarnings("unused")
public class SiteDatabase {
    /**
     * Eagerly created single instance; all access goes through getInstance().
     */
    private static SiteDatabase instance = new SiteDatabase();

    private SiteDatabase() {
    }

    public static SiteDatabase getInstance() {
        return instance;
    }

    /**
     * Get the cached full SharePoint version for the nominated Site, if any.
     * @param siteId the Site ID
     * @return the full SharePoint version, if any
     */
    public String getFullSharePointVersion(int siteId) {
        String version = "";
        // Returns "" when no row matches, and whatever the column holds (possibly null) when one
        // does. Query errors are printed and also yield "".
        Cursor c = SharePointDatabase.getInstance().getWritableDatabase().rawQuery(
                "select FullSharePointVersion from Sites where _ID = " + siteId, null);
        try {
            if (c.moveToNext()) {
                version = c.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return version;
    }

    /**
     * Get the cached SharePoint version (major) for the nominated Site.
     * @param siteId the Site ID
     * @return the SharePoint version
     */
    public int getSharePointVersion(int siteId) {
        // The returned context is not used here.
        MyApp.getAppContext();
        // 0 is returned both for a missing Site and for a failed query, so callers cannot tell
        // those apart from a stored 0.
        int sharepointVersion = 0;
        Cursor c = SharePointDatabase.getInstance().getWritableDatabase().rawQuery(
                "select SharePointVersion from Sites where _ID = " + siteId, null);
        try {
            if (c.moveToNext()) {
                sharepointVersion = c.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return sharepointVersion;
    }

    /**
     * Get the locally-stored information for all Sites or one particular Site.
     * @param siteId the Site ID, or -1 for all Sites
     * @return List of SiteConnections with the local information for each Site requested
     */
    public List<SiteConnection> getSites(int siteId) {
        MyApp.getAppContext();
        List<SiteConnection> sites = new ArrayList<SiteConnection>();
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        Cursor c;
        // A siteId of -1 selects every row; any other value selects at most the one row with that
        // _ID.
        if (siteId == -1)
            c = db.rawQuery("select _ID, Title, Url, Username, Domain, Password, AuthMode, " +
                            "SharePointVersion from Sites", null);
        else
            c = db.rawQuery("select _ID, Title, Url, Username, Domain, Password, AuthMode, " +
                    "SharePointVersion from Sites where _ID = " + siteId, null);
        try {
            while (c.moveToNext()) {
                int index = 0;
                // Columns are read in the order of the select list, so the two lists must change
                // together. SharePointVersion is selected but never read here.
                int id = c.getInt(index++);
                String title = c.getString(index++);
                String url = c.getString(index++);
                String username = c.getString(index++);
        		String domain = c.getString(index++);
                String password = c.getString(index++);
                int authMode = c.getInt(index++);
                // The constructor takes url before title, unlike the column order.
                SiteConnection site = new SiteConnection(id, url, username, domain, password,
                        title, authMode);
                sites.add(site);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return sites;
    }

    /**
     * Is the nominated Site set to use the basic Search UI instead of Search Plus?
     * @return true if the Site is to use the basic Search UI instead of Search Plus
     */
    public boolean isUseBasicSearch(int siteId) {
        MyApp.getAppContext();
        boolean result = false;
        Cursor c = SharePointDatabase.getInstance().getWritableDatabase().rawQuery(
                "select UseBasicSearch from Sites where _ID = " + siteId, null);
        try {
            // Any nonzero stored value counts as true; a missing row counts as false.
            if (c.moveToNext() && c.getInt(0) != 0)
                result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Set or add this Site.
     * @param site the SiteConnection to be saved to the local database
     */
    public void saveSite(SiteConnection site) {
        try {
            SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues(8);
            values.put("Url", site.url);
            values.put("Title", site.title);
            values.put("Username", site.username);
            values.put("Domain", site.domain);
            values.put("Password", site.password);
            values.put("AuthMode", site.authMode);
            boolean update = false;
            // An id of -1 marks a Site that was never saved, so it is always inserted.
            if (site.id != -1) {
                Cursor cursor = db.rawQuery("SELECT _ID FROM Sites WHERE _ID = " + site.id, null);
                // An update is only done when the id still exists; a stale id falls through to an
                // insert that assigns a new id.
                if (cursor.getCount() > 0) {
                    update = true;
                    cursor.close();
                }
            }
            // We could be updating this Site, or adding a new one.
            if (update) {
                db.update("Sites", values, "_ID=?",
                        new String[] {Integer.toString(site.id)});
            }
            else {
                // Title is the null-column hack so an all-null row can still be inserted. insert
                // returns -1 on failure, which then becomes site.id and marks the Site as unsaved
                // again.
                long id = db.insert("Sites", "Title", values);
                site.id = (int) id;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delete the Site with the given ID from the local database.
     * @param siteId the Site ID
     */
    public void deleteSite(int siteId) {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        try {
            db.delete("Sites", "_id=?", new String[]{ Integer.toString(siteId) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update the SharePoint version major number.
     * @param sharepointVersion the major version number of SharePoint
     * @param siteId the Site ID
     */
    public void setSharePointVersion(int sharepointVersion, int siteId) {
        MyApp.getAppContext();
        try {
            // Skips the write when the stored value already matches. A missing row reads as 0, so
            // setting 0 on a missing Site is also skipped.
            if (getSharePointVersion(siteId) ==  sharepointVersion)
                return;
            SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues(1);
            values.put("SharePointVersion", sharepointVersion);
            String whereClause = "_ID=?";
            String whereArgs[] = new String[] {Integer.toString(siteId)};
            Cursor cursor = db.rawQuery("SELECT _ID FROM Sites WHERE _ID = " + siteId, null);
            boolean update = false;
            if (cursor.getCount() > 0) {
                update = true;
                cursor.close();
            }
            // The update is applied only when the row exists; setting a version never creates a
            // Site.
            if (update) db.update("Sites", values, whereClause, whereArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update the cached full SharePoint version of the nominated Site.
     * @param fullSharePointVersion the full version string of SharePoint
     * @param siteId the Site ID
     */
    public void setFullSharePointVersion(String fullSharePointVersion, int siteId) {
        try {
            // Compares the stored and new strings and returns early when they match, avoiding a
            // needless write.
            if (StringUtils.equals(getFullSharePointVersion(siteId), fullSharePointVersion))
                return;
            SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues(1);
            values.put("FullSharePointVersion", fullSharePointVersion);
            String whereClause = "_ID=?";
            String whereArgs[] = new String[] {Integer.toString(siteId)};
            // If no row matches, the update changes nothing.
            db.update("Sites", values, whereClause, whereArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set whether the nominated Site should use Search Plus.
     * @param useBasicSearch if true, use basic Search UI instead of Search Plus
     * @param siteId the Site ID
     */
    public void setUseBasicSearch(boolean useBasicSearch, int siteId) {
        MyApp.getAppContext();
        try {
            // A missing row reads as false, so setting false on a missing Site returns here.
            if (isUseBasicSearch(siteId) == useBasicSearch)
                return;
            SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues(1);
            // Stored as an integer; isUseBasicSearch treats any nonzero value as true.
            values.put("UseBasicSearch", useBasicSearch);
            String whereClause = "_ID=?";
            String whereArgs[] = new String[] {Integer.toString(siteId)};
            Cursor cursor = db.rawQuery("SELECT _ID FROM Sites WHERE _ID = " + siteId, null);
            boolean update = false;
            if (cursor.getCount() > 0) {
                update = true;
                cursor.close();
            }
            if (update) db.update("Sites", values, whereClause, whereArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
