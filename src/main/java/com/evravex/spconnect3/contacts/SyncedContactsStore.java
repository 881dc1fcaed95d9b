/*
 * A singleton data access layer over the SyncedContacts table of the shared SharePointDatabase.
 * Each row ties a site id and list id to a day/night sync schedule, a sync token, a paging
 * position and status flags. Reads go through COLUMNS and readContact, which map cursor positions
 * 0–14 to a SyncedContact. Writes use ContentValues keyed by column name. Each method gets the
 * writable database, catches and prints any exception, and returns a default value instead of
 * throwing. SyncedContact is Parcelable, so its write order and read order must stay in step.
 */
package com.evravex.spconnect3.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.evravex.spconnect3.ContextHolder;
import com.evravex.spconnect3.SharePointDatabase;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public class SyncedContactsStore extends ContextHolder
{
    private SyncedContactsStore()
    {

    }

    /**
     * Created eagerly. With the private constructor above, this is the only instance.
     */
    private static SyncedContactsStore instance = new SyncedContactsStore();

    public static SyncedContactsStore getInstance()
    {
        return instance;
    }

    public static String storeName = "ContactsSyncStore";

    /**
     * One string holding every column name. query joins the array with commas, so the SELECT list
     * is the same as with fifteen entries. The positions must match the indices 0–14 in
     * readContact.
     */
    private static final String[] COLUMNS = new String[] { "_id, SiteId, ListId, Name, DayStartTime, DayEndTime, SyncDayInterval, SyncNightInterval, LastSyncTime, CurrentSyncToken, listItemCollectionPositionNext, ListIsDeleted, LastSyncFailed, ReadOnly, IsSynced" };

    /**
     * One SyncedContacts row. The times are minutes since midnight and the flags are ints used as
     * 0/1. lastSyncTime is in epoch milliseconds.
     */
    public static class SyncedContact implements Parcelable
    {
        public int rowId;
        public int siteId;
        public String listId;
        public String name;
        public int dayStartTime;
        public int dayEndTime;
        public int syncDayInterval;
        public int syncNightInterval;
        public long lastSyncTime;
        public String currentSyncToken;
        public String listItemCollectionPositionNext;
        public int listIsDeleted;
        public int lastSyncFailed;
        public int readOnly;
        public int synced;

        public SyncedContact(int _rowId, int _siteId, String _listId, String _name, int _dayStartTime, int _dayEndTime, int _syncDayInterval, int _syncNightInterval, long _lastSyncTime, String _currentSyncToken, String _listItemCollectionPositionNext, int _listIsDeleted, int _lastSyncFailed, int _readOnly, int _synced)
        {
            rowId = _rowId;
            siteId = _siteId;
            listId = _listId;
            name = _name;
            dayStartTime = _dayStartTime;
            dayEndTime = _dayEndTime;
            syncDayInterval = _syncDayInterval;
            syncNightInterval = _syncNightInterval;
            lastSyncTime = _lastSyncTime;
            currentSyncToken = _currentSyncToken;
            listItemCollectionPositionNext = _listItemCollectionPositionNext;
            listIsDeleted = _listIsDeleted;
            lastSyncFailed = _lastSyncFailed;
            readOnly = _readOnly;
            synced = _synced;
        }

        /**
         * Converts the time to minutes since midnight and picks the day interval when that value
         * lies inside the inclusive window. With dayStartTime 480 and dayEndTime 1080, 08:30 gives
         * 510 and returns syncDayInterval, while 19:00 gives 1140 and returns syncNightInterval.
         * If start is later than end, no minute falls inside, so the night interval is always
         * returned.
         */
        public int getSyncIntervalAt(LocalDateTime specificTime)
        {
            int mins = specificTime.getHourOfDay() * 60 + specificTime.getMinuteOfHour();

            if (mins >= dayStartTime && mins <= dayEndTime)
            {
                return syncDayInterval;
            }

            return syncNightInterval;
        }

        @Override
        public String toString()
        {
            return String.format("(_Id = %d, _SiteId = %d, _ListId = %s, _Name = %s, _DayStartTime = %d, _DayEndTime = %d, _SyncDayInterval = %d, _SyncNightInterval = %d, _LastSyncTime = %d,  _CurrentSyncToken = %s, _ListItemCollectionPositionNext = %s, _ListIsDeleted = %d, LastSyncFailed = %d, _ReadOnly = %d, _IsSynced = %d )",
                rowId, siteId, listId, name, dayStartTime, dayEndTime, syncDayInterval, syncNightInterval, lastSyncTime, currentSyncToken, listItemCollectionPositionNext, listIsDeleted, lastSyncFailed, readOnly, synced);
        }

        // methods implementing Parcelable
        @Override
        public int describeContents()
        {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The field order here must match the Parcel constructor exactly, because Parcel
            // values are read back by position.
            dest.writeInt(rowId);
            dest.writeInt(siteId);
            dest.writeString(listId);
            dest.writeString(name);
            dest.writeInt(dayStartTime);
            dest.writeInt(dayEndTime);
            dest.writeInt(syncDayInterval);
            dest.writeInt(syncNightInterval);
            dest.writeLong(lastSyncTime);
            dest.writeString(currentSyncToken);
            dest.writeString(listItemCollectionPositionNext);
            dest.writeInt(listIsDeleted);
            dest.writeInt(lastSyncFailed);
            dest.writeInt(readOnly);
            dest.writeInt(synced);
        }

        /**
         * Android looks up this static field by name when it unmarshals a SyncedContact from a
         * Parcel.
         */
        public static final Creator<SyncedContact> CREATOR = new EntryCreator();

        /**
         * Reads the fields in the same order writeToParcel wrote them; changing one side alone
         * breaks unmarshalling.
         */
        public SyncedContact(Parcel input)
        {
            rowId = input.readInt();
            siteId = input.readInt();
            listId = input.readString();
            name = input.readString();
            dayStartTime = input.readInt();
            dayEndTime = input.readInt();
            syncDayInterval = input.readInt();
            syncNightInterval = input.readInt();
            lastSyncTime = input.readLong();
            currentSyncToken = input.readString();
            listItemCollectionPositionNext = input.readString();
            listIsDeleted = input.readInt();
            lastSyncFailed = input.readInt();
            readOnly = input.readInt();
            synced = input.readInt();
        }
        // end Parcelable implementation
    }

    /**
     * Stores the new sync token and stamps LastSyncTime with the current time. Errors are printed
     * and then swallowed.
     */
    public void updateSyncToken(int rowId, int siteId, String listId, String syncToken)
    {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        Cursor currentTimeCursor = null;
        try
        {
            currentTimeCursor = db.query("SyncedContacts", new String[] { "_id" }, "SiteId=? AND ListID = ?", new String[] { String.valueOf(siteId), listId }, null, null, null);

            if (currentTimeCursor.moveToFirst())
            {
                currentTimeCursor.getInt(0);
            }

            DateTime currentTime = new DateTime();
            // LastSyncTime is saved as epoch milliseconds, the same unit getLastSyncTime returns.
            long endTime = currentTime.getMillis();
            ContentValues syncTokenValues = new ContentValues();
            syncTokenValues.put("CurrentSyncToken", syncToken);
            syncTokenValues.put("LastSyncTime", endTime);

            // The row is chosen by rowId alone.
            db.update("SyncedContacts", syncTokenValues, "_id=?", new String[] { String.valueOf(rowId) });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (currentTimeCursor != null)
            {
                currentTimeCursor.close();
            }
        }
    }

    /**
     * Saves the paging position for the next page and also refreshes LastSyncTime. If no row has
     * this rowId, nothing changes.
     */
    public void updateListItemCollectionPositionNext(int rowId, String listItemCollectionPositionNext)
    {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        try
        {
            long endTime = (new DateTime()).getMillis();

            ContentValues collPosValues = new ContentValues();
            collPosValues.put("ListItemCollectionPositionNext", listItemCollectionPositionNext);
            collPosValues.put("LastSyncTime", endTime);

            db.update("SyncedContacts", collPosValues, "_id=?", new String[] { String.valueOf(rowId) });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every row for the site and list. The list is empty when nothing matches, and an
     * error partway through keeps the rows read so far.
     */
    public List<SyncedContact> getContactsForList(int siteId, String listId)
    {
        List<SyncedContact> results = new ArrayList<SyncedContact>();
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        Cursor ltdCursor = null;
        try
        {
            ltdCursor = db.query("SyncedContacts", COLUMNS, "SiteId=? AND ListId=?", new String[] { String.valueOf(siteId), listId }, null, null, null);

            while (ltdCursor.moveToNext())
            {
                SyncedContact contact = readContact(ltdCursor);

                if (contact != null)
                {
                    results.add(contact);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (ltdCursor != null)
            {
                ltdCursor.close();
            }
        }

        return results;
    }

    /**
     * Returns the row with this _id, or null when none exists or the query fails.
     */
    public SyncedContact findById(int id)
    {
        SyncedContact result = null;

        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        Cursor listCursor = null;
        try
        {
            listCursor = db.query("SyncedContacts", COLUMNS, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
            {
                if (listCursor.moveToNext())
                {
                    result = readContact(listCursor);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (listCursor != null)
            {
                listCursor.close();
            }
        }

        return result;
    }

    /**
     * True when at least one row has this site id. False when none do or the query fails.
     */
    public boolean hasContactsForSite(int siteId)
    {
        boolean result = false;
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        Cursor listCursor = null;
        try
        {
            listCursor = db.query("SyncedContacts", new String[] { "_Id" }, "SiteId=?", new String[] { String.valueOf(siteId) }, null, null, null);
            {
                if (listCursor.getCount() > 0)
                {
                    result = true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (listCursor != null)
            {
                listCursor.close();
            }
        }

        return result;
    }

    /**
     * Returns LastSyncTime from the first matching row, or 0 when there is no row or the query
     * fails.
     */
    public long getLastSyncTime(int siteId, String listId)
    {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        Cursor deltaCursor = null;
        long result = 0;

        try
        {
            deltaCursor = db.query("SyncedContacts", new String[] { "LastSyncTime" }, "SiteId=? AND ListID = ?", new String[] { String.valueOf(siteId), listId }, null, null, null);

            if (deltaCursor.moveToNext())
            {
                result = deltaCursor.getLong(0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (deltaCursor != null)
            {
                deltaCursor.close();
            }
        }

        return result;
    }

    /**
     * -1 is the sentinel that getContactsForSite treats as "every site".
     */
    public List<SyncedContact> getAllContacts()
    {
        return getContactsForSite(-1);
    }

    public List<SyncedContact> getContactsForSite(int siteId)
    {
        List<SyncedContact> result = new ArrayList<SyncedContact>();

        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        Cursor listCursor = null;
        try
        {
            // Because -1 means "no filter", a site whose id is -1 cannot be queried on its own.
            if (siteId == -1)
            {
                listCursor = db.query("SyncedContacts", COLUMNS, null, null, null, null, null);
            }
            else
            {
                listCursor = db.query("SyncedContacts", COLUMNS, "SiteId=? ", new String[] { String.valueOf(siteId) }, null, null, null);
            }

            while (listCursor.moveToNext())
            {
                SyncedContact sl = readContact(listCursor);

                if (sl != null)
                {
                    result.add(sl);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (listCursor != null)
            {
                listCursor.close();
            }
        }

        return result;
    }

    /**
     * Adds a schedule row for a site and list. Columns not set here, such as LastSyncTime and
     * CurrentSyncToken, keep the table's defaults.
     */
    public int insertContact(int siteId, String listId, int synced, String name, int dayStartTime, int dayEndTime, int syncDayInterval, int syncNightInterval, int readOnly)
    {
        int id = 0;

        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
        Cursor listCursor = null;

        try
        {
            listCursor = db.query("SyncedContacts", new String[] { "IsSynced" }, "SiteId=? AND ListID = ?", new String[] { String.valueOf(siteId), listId }, null, null, null);

            ContentValues values = new ContentValues();
            values.put("SiteId", String.valueOf(siteId));
            values.put("ListId", listId);
            values.put("IsSynced", synced);
            values.put("Name", name);
            values.put("DayStartTime", dayStartTime);
            values.put("DayEndTime", dayEndTime);
            values.put("SyncDayInterval", syncDayInterval);
            values.put("SyncNightInterval", syncNightInterval);
            values.put("ReadOnly", readOnly);
            // insert returns the new rowid, or -1 when the row was not inserted. An exception
            // leaves id at 0. The cast to int assumes the rowid fits in an int.
            id = (int) db.insert("SyncedContacts", "ListID", values);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (listCursor != null)
            {
                listCursor.close();
            }
        }

        return id;
    }

    /**
     * Changes only the schedule and read-only columns of one row. siteId and listId do not affect
     * which row is updated.
     */
    public boolean updateSchedule(int rowId, int siteId, String listId, int dayStartTime, int dayEndTime, int syncDayInterval, int syncNightInterval, int readOnly)
    {
        boolean result = true;

        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        try
        {
            ContentValues values = new ContentValues();
            values.put("DayStartTime", dayStartTime);
            values.put("DayEndTime", dayEndTime);
            values.put("SyncDayInterval", syncDayInterval);
            values.put("SyncNightInterval", syncNightInterval);
            values.put("ReadOnly", readOnly);

            int updatedRows = db.update("SyncedContacts", values, "_Id=?", new String[] { String.valueOf(rowId) });

            // True only when exactly one row was updated. If the update throws, result keeps its
            // initial true.
            result = updatedRows == 1;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null only for a null cursor. The cursor must already be on a row whose columns
     * follow the order of COLUMNS.
     */
    private SyncedContact readContact(Cursor cursor)
    {
        SyncedContact result = null;

        if (cursor != null)
        {
            int rowId = cursor.getInt(0);
            int siteId = cursor.getInt(1);
            String listId = cursor.getString(2);
            String name = cursor.getString(3);
            int dayStartTime = cursor.getInt(4);
            int dayEndTime = cursor.getInt(5);
            int syncDayInterval = cursor.getInt(6);
            int syncNightInterval = cursor.getInt(7);
            long lastSyncTime = cursor.getLong(8);
            String currentSyncToken = cursor.getString(9);
            String listItemCollectionPositionNext = cursor.getString(10);
            int listIsDeleted = cursor.getInt(11);
            int lastSyncFailed = cursor.getInt(12);
            int readOnly = cursor.getInt(13);
            int synced = cursor.getInt(14);

            result = new SyncedContact(rowId, siteId, listId, name, dayStartTime, dayEndTime, syncDayInterval, syncNightInterval, lastSyncTime, currentSyncToken, listItemCollectionPositionNext, listIsDeleted, lastSyncFailed, readOnly, synced);
        }

        return result;
    }

    /**
     * Returns the number of rows removed for this site and list, or 0 on error.
     */
    public int deleteForList(int siteId, String listId)
    {
        int rowsDeleted = 0;

        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        try
        {
            rowsDeleted = db.delete("SyncedContacts", "SiteId=? AND ListId=?", new String[] { String.valueOf(siteId), listId });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return rowsDeleted;
    }

    /**
     * Removes every row for the site, whatever its list, and returns the count, or 0 on error.
     */
    public int deleteForSite(int siteId)
    {
        int rowsDeleted = 0;

        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        try
        {
            rowsDeleted = db.delete("SyncedContacts", "SiteId=?", new String[] { String.valueOf(siteId) });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return rowsDeleted;
    }

    /**
     * Sets the flag on every row matching the site and list. It always returns true, even when no
     * row matches or the update throws.
     */
    public boolean setListDeleted(int siteId, String listId, int listIsDeleted)
    {
        boolean result = true;

        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        try
        {
            ContentValues cv = new ContentValues();
            cv.put("ListIsDeleted", listIsDeleted);

            db.update("SyncedContacts", cv, "SiteId=? AND ListID=?", new String[] { String.valueOf(siteId), listId });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * The row is chosen by rowId alone. The method always returns true, whatever the update does.
     */
    public boolean setLastSyncFailed(int rowId, int siteId, String listId, int failed)
    {
        boolean result = true;

        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        try
        {
            ContentValues cv = new ContentValues();
            cv.put("LastSyncFailed", failed);
            db.update("SyncedContacts", cv, "_id=?", new String[] { String.valueOf(rowId) });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Empties the whole SyncedContacts table. Errors are printed and ignored.
     */
    public void deleteAll()
    {
        SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

        try
        {
            db.delete("SyncedContacts", null, null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
