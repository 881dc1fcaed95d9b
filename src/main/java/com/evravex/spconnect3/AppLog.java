package com.evravex.spconnect3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log: entries go to the Log table with a category (200 calendar sync, 201 contacts
 * sync), the site, list and item they concern, so the sync screens can list them and mail them as
 * a file.
 */
public final class AppLog {

    private static final String TAG = "AppLog";

    /**
     * Export names levels by their index into its levels array, so a new level must take the next
     * number.
     */
    static final int LEVEL_DEBUG = 0;
    static final int LEVEL_INFO = 1;
    static final int LEVEL_ERROR = 2;

    // Entries older than this are removed at start-up.
    private static final int KEEP_DAYS = 7;

    /**
     * Set to log bulky debug text (such as request bodies) that callers only build when it is on.
     */
    public static boolean debugEnabled = false;

    private AppLog() {
    }

    public static void info(int category, String message) {
        // -1 means no site and no item. An item id of -1 also makes export take the whole
        // category.
        write(LEVEL_INFO, category, -1, null, -1, null, message);
    }

    public static void info(int siteId, String listId, int category, int itemId, String message) {
        write(LEVEL_INFO, category, siteId, listId, itemId, null, message);
    }

    public static void error(int category, String message) {
        write(LEVEL_ERROR, category, -1, null, -1, null, message);
    }

    public static void error(int siteId, String listId, int category, int itemId, String message) {
        write(LEVEL_ERROR, category, siteId, listId, itemId, null, message);
    }

    public static void debug(int category, String message) {
        write(LEVEL_DEBUG, category, -1, null, -1, null, message);
    }

    /**
     * An error met while parsing a response for a site; the parser's context goes with it.
     */
    public static void logError(int siteId, String className, int category, String message) {
        write(LEVEL_ERROR, category, siteId, null, -1, className, message);
    }

    /**
     * Writes the entries of one item of a category (a synced calendar or contacts list) to a file
     * for mailing and returns the file's path, or null when it cannot be written.
     */
    public static String debug(int category, int itemId) {
        // For example, category 200 and item 5 give "log_200_5.txt". An itemId of -1 exports the
        // whole category, as exportLog does.
        File file = export(category, itemId, String.format(Locale.US, "log_%d_%d.txt", category, itemId));
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * Writes all entries of a category to a file for mailing; null when it cannot be written.
     */
    public static File exportLog(int category) {
        return export(category, -1, String.format(Locale.US, "log_%d.txt", category));
    }

    /**
     * Removes the entries older than KEEP_DAYS days.
     */
    public static void deleteOldLogs() {
        // 7 days is 604,800,000 ms. The 24L makes the product a long.
        long limit = System.currentTimeMillis() - KEEP_DAYS * 24L * 60 * 60 * 1000;
        try {
            SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
            db.delete("Log", "TimeMillis < ?", new String[] { String.valueOf(limit) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void write(int level, int category, int siteId, String listId, int itemId,
            String context, String message) {
        // Every entry also goes to logcat. Debug entries are logged at info level.
        if (level == LEVEL_ERROR)
            Log.e(TAG, category + ": " + message);
        else
            Log.i(TAG, category + ": " + message);
        // A failed insert is printed and dropped, so logging never throws to its caller.
        try {
            ContentValues values = new ContentValues();
            values.put("TimeMillis", System.currentTimeMillis());
            values.put("LogLevel", level);
            values.put("Category", category);
            values.put("SiteId", siteId);
            // The list and the context may be null and are then stored as NULL.
            values.put("ListId", listId);
            // The item id is kept in IntData1, which the per-item export filters on.
            values.put("IntData1", itemId);
            values.put("StringData1", context);
            values.put("LogString", message);
            SharePointDatabase.getInstance().getWritableDatabase().insert("Log", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One line per entry, oldest first: time, level, site, list, item and text.
     */
    private static File export(int category, int itemId, String fileName) {
        File folder = MyApp.getLogDir();
        File file = new File(folder, fileName);
        Cursor cursor = null;
        Writer writer = null;
        try {
            folder.mkdirs();
            SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
            String[] columns = { "TimeMillis", "LogLevel", "SiteId", "ListId", "IntData1", "LogString" };
            // -1 selects every entry of the category.
            if (itemId == -1)
                cursor = db.query("Log", columns, "Category = ?", new String[] { String.valueOf(category) },
                        null, null, "_id");
            else
                cursor = db.query("Log", columns, "Category = ? AND IntData1 = ?",
                        new String[] { String.valueOf(category), String.valueOf(itemId) }, null, null, "_id");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String[] levels = { "DEBUG", "INFO", "ERROR" };
            // UTF-8 keeps non-ASCII text in messages.
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            while (cursor.moveToNext()) {
                int level = cursor.getInt(1);
                // A null list prints as "list=null", and a level outside 0..2 prints as its
                // number.
                writer.write(String.format(Locale.US, "%s %s site=%d list=%s item=%d %s\n",
                        format.format(new Date(cursor.getLong(0))),
                        level >= 0 && level < levels.length ? levels[level] : String.valueOf(level),
                        cursor.getInt(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5)));
            }
            // The finally block still closes the cursor and writer before the file reaches the
            // caller.
            return file;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure gives null.
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
