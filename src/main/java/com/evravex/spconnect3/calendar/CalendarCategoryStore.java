/*
 * Persists, for each synced calendar, a mapping from category item text to a color index in the
 * SyncedCalendarCategories table of the shared SharePointDatabase. Reads build a map from the rows
 * for one calendar id, saves replace every row for that id inside one transaction, and deletes
 * remove them. Exceptions are printed and swallowed, so callers get back a map or a count rather
 * than an error.
 */
package com.evravex.spconnect3.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evravex.spconnect3.ContextHolder;
import com.evravex.spconnect3.SharePointDatabase;

import java.util.HashMap;
import java.util.Map;

public class CalendarCategoryStore  extends ContextHolder {
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    static private CalendarCategoryStore instance = new CalendarCategoryStore();

    private CalendarCategoryStore() {
    }

    static public CalendarCategoryStore getInstance() {
        return instance;

    }

    /**
     * Returns an empty map when the calendar has no rows, and whatever was read so far if the
     * query throws part way. A category item stored twice keeps the color of the last row read.
     */
    public HashMap<String, Integer> getCategoryColors(int calendarId) {
        HashMap<String, Integer> categoryColors = new HashMap<String, Integer>();
        SharePointDatabase database = SharePointDatabase.getInstance();
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = null;

        try
        {
            String[] columns = new String[] { "CategoryItem, CalendarColorIndex" };
            String[] whereParams = new String[] { String.valueOf(calendarId) };
            cursor = db.query("SyncedCalendarCategories", columns, "calendarId=?", whereParams, null, null, null);

            while(cursor.moveToNext())
            {
                String categoryItem = cursor.getString(0);
                int colorIndex = cursor.getInt(1);
                categoryColors.put(categoryItem, colorIndex);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }


        return categoryColors;
    }

    public int saveCategoryColors(int calendarId, Map<String, Integer> categoryColors) {
        SharePointDatabase database = SharePointDatabase.getInstance();
        SQLiteDatabase db = database.getWritableDatabase();
        // The delete and all inserts share this transaction, so a save either replaces the
        // calendar's colors completely or leaves the old ones.
        db.beginTransaction();

        int returnId = 0;
        try
        {
            // delete existing
            db.delete("SyncedCalendarCategories", "calendarId=?", new String[] {String.valueOf(calendarId)});

            // Each entry becomes one row. An empty map leaves the calendar with no category colors
            // after the delete above. A null color value fails the unboxing into colorIndex, which
            // throws and rolls the whole save back.
            for (Map.Entry<String, Integer> category : categoryColors.entrySet()) {
                String categoryItem = category.getKey();
                int colorIndex = category.getValue();

                ContentValues cv = new ContentValues();
                cv.put("CalendarId", calendarId);
                cv.put("CategoryItem", categoryItem);
                cv.put("CalendarColorIndex", colorIndex);

                db.insert("SyncedCalendarCategories", "CalendarId", cv);
            }

            // Reached only when the delete and every insert ran without throwing. Otherwise
            // endTransaction rolls back, and the rows previously stored for this calendar stay in
            // place.
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }

        return returnId;
    }

    public int deleteCategoryColors(int calendarId)
    {
        SharePointDatabase db = SharePointDatabase.getInstance();
        SQLiteDatabase workingDB = db.getWritableDatabase();

        int deleteRows = 0;
        try {
            // Runs outside any transaction and returns the number of rows removed. It returns 0
            // when nothing matched or when the delete threw.
            deleteRows = workingDB.delete("SyncedCalendarCategories", "calendarId=?", new String[]{String.valueOf(calendarId)});
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return deleteRows;
    }
}
