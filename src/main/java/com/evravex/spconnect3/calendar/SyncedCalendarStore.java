/*
 * Data access for the SyncedCalendars table in the shared app database, exposed as a single
 * eagerly built instance. Each row maps to a SyncedCalendar value that can also travel between
 * components as a Parcelable. Every reader queries with the shared column list and turns rows into
 * objects through fromCursor, which reads by column position. Writers change chosen columns,
 * matched by row id, site, or site and list. Each method catches its own exceptions and prints
 * them, so callers see an empty list, null, 0 or the method's default result rather than an
 * exception.
 */
package com.evravex.spconnect3.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.evravex.spconnect3.CategoryField;
import com.evravex.spconnect3.ContextHolder;
import com.evravex.spconnect3.SharePointDatabase;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public class SyncedCalendarStore extends ContextHolder {
	public static String STORE_NAME = "CalendarSyncStore";

	/**
	 * The constructor is private, so getInstance is the only way to reach this object.
	 */
	private static SyncedCalendarStore INSTANCE = new SyncedCalendarStore();

	public static SyncedCalendarStore getInstance() {
		return INSTANCE;
	}

	private SyncedCalendarStore() {
	}

	// All columns in one comma-separated entry; SQLite expands it in the SELECT list.
	private static final String[] SYNCED_COLUMNS = new String[] {
			"_id, SiteId, ListId, ServerTemplate, CalendarId, Name, DayStartTime, DayEndTime, SyncDayInterval, SyncNightInterval, LastSyncTime, CurrentSyncToken, ListItemCollectionPositionNext, ListIsDeleted, LastSyncFailed, ReadOnly, ReminderMinutes, CategoryField, ViewXml, ViewName, NumPastMonths"
	};

	/**
	 * One row of the table. writeToParcel and the Parcel constructor must list the fields in the
	 * same order, because a Parcel is read back sequentially.
	 */
	public static class SyncedCalendar implements Parcelable {
		public int id;
		public int siteId;
		public String listId;
		public int serverTemplate;
		public int calendarId;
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
		public int reminderMinutes;
		public String categoryField;
		public String viewXml;
		public String viewName;
		public int numPastMonths;

		public static final Parcelable.Creator<SyncedCalendar> CREATOR = new SyncedCalendarCreator();


		public SyncedCalendar(int id, int siteId, String listId, int serverTemplate, int calendarId, String name, int dayStartTime, int dayEndTime,
				int syncDayInterval, int syncNightInterval, long lastSyncTime, String currentSyncToken, String listItemCollectionPositionNext,
				int listIsDeleted, int lastSyncFailed, int readOnly, int reminderMinutes, String categoryField, String viewXml, String viewName, int numPastMonths) {
			this.id = id;
			this.siteId = siteId;
			this.listId = listId;
			this.serverTemplate = serverTemplate;
			this.calendarId = calendarId;
			this.name = name;
			this.dayStartTime = dayStartTime;
			this.dayEndTime = dayEndTime;
			this.syncDayInterval = syncDayInterval;
			this.syncNightInterval = syncNightInterval;
			this.lastSyncTime = lastSyncTime;
			this.currentSyncToken = currentSyncToken;
			this.listItemCollectionPositionNext = listItemCollectionPositionNext;
			this.listIsDeleted = listIsDeleted;
			this.lastSyncFailed = lastSyncFailed;
			this.readOnly = readOnly;
			this.reminderMinutes = reminderMinutes;
			this.categoryField = categoryField;
			this.viewXml = viewXml;
			this.viewName = viewName;
			this.numPastMonths = numPastMonths;
		}

		/**
		 * Converts the time to minutes since midnight and checks it against the day window,
		 * inclusive at both ends. With dayStartTime 480 and dayEndTime 1080, 08:30 gives 510 and
		 * returns syncDayInterval, while 18:01 gives 1081 and returns syncNightInterval. If
		 * dayStartTime is above dayEndTime, no time falls in the window.
		 */
		public int syncIntervalAt(LocalDateTime time) {
			int localTime = time.getHourOfDay() * 60 + time.getMinuteOfHour();
			if (localTime >= dayStartTime && localTime <= dayEndTime)
				return syncDayInterval;
			else
				return syncNightInterval;
		}


		@Override
		public String toString() {
			return String.format("(_Id = %d, _SiteId = %d, _ListId = %s, _ServerTemplate = %d, _CalendarId = %d, _Name = %s, _DayStartTime = %d, " +
					"_DayEndTime = %d, _SyncDayInterval = %d, _SyncNightInterval = %d,  _LastSyncTime = %d,  _CurrentSyncToken = %s, " +
					"_ListItemCollectionPositionNext = %s, _ListIsDeleted = %d, LastSyncFailed = %d, ReadOnly = %d, RemindeMinutes = %d, " +
					"CategoryField = %s, ViewXml = %s, ViewName = %s, NumPastMonths = %d )",
				id, siteId, listId, serverTemplate, calendarId, name, dayStartTime, dayEndTime, syncDayInterval, syncNightInterval, lastSyncTime, currentSyncToken,
				listItemCollectionPositionNext, listIsDeleted, lastSyncFailed, readOnly, reminderMinutes, categoryField, viewXml, viewName, numPastMonths);
		}

		@Override
		public int describeContents() {
			// Zero, since no file descriptors are written into the parcel.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// This order is the parcel layout: 21 values, with lastSyncTime the only long. A new
			// field has to go at the same position here and in the Parcel constructor.
			dest.writeInt(id);
			dest.writeInt(siteId);
			dest.writeString(listId);
			dest.writeInt(serverTemplate);
			dest.writeInt(calendarId);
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
			dest.writeInt(reminderMinutes);
			dest.writeString(categoryField);
			dest.writeString(viewXml);
			dest.writeString(viewName);
			dest.writeInt(numPastMonths);
		}

		/**
		 * Reads the values back in exactly the order writeToParcel wrote them. A string written as
		 * null comes back as null.
		 */
		public SyncedCalendar(Parcel src) {
			this.id = src.readInt();
			this.siteId = src.readInt();
			this.listId = src.readString();
			this.serverTemplate = src.readInt();
			this.calendarId = src.readInt();
			this.name = src.readString();
			this.dayStartTime = src.readInt();
			this.dayEndTime = src.readInt();
			this.syncDayInterval = src.readInt();
			this.syncNightInterval = src.readInt();
			this.lastSyncTime = src.readLong();
			this.currentSyncToken = src.readString();
			this.listItemCollectionPositionNext = src.readString();
			this.listIsDeleted = src.readInt();
			this.lastSyncFailed = src.readInt();
			this.readOnly = src.readInt();
			this.reminderMinutes = src.readInt();
			this.categoryField = src.readString();
			this.viewXml = src.readString();
			this.viewName = src.readString();
			this.numPastMonths = src.readInt();
		}
	};

	/**
	 * Returns every row in whatever order SQLite yields, since no ordering is given. If an
	 * exception occurs partway through, the rows already read are still returned.
	 */
	public List<SyncedCalendar> getAll() {
		List<SyncedCalendar> itemList = new ArrayList<SyncedCalendar>();
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

		Cursor cursor = null;
		try	{
			cursor = db.query("SyncedCalendars", SYNCED_COLUMNS, null, null, null, null, null);
			while (cursor.moveToNext()) {
				SyncedCalendar item = fromCursor(cursor);
				if (item != null) {
					itemList.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The cursor is still null when the query itself threw.
			if (cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}

	/**
	 * A siteId of 0 or below returns deleted rows for all sites. With siteId 5 the filter becomes
	 * "ListIsDeleted = 1 AND SiteId = 5".
	 */
	public List<SyncedCalendar> getDeletedCalendars(int siteId) {
		List<SyncedCalendar> itemList = new ArrayList<SyncedCalendar>();
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

		Cursor cursor = null;
		try	{
			String where = "ListIsDeleted = 1";
			if (siteId > 0)
				where += String.format(" AND SiteId = %d", siteId);

			cursor = db.query("SyncedCalendars", SYNCED_COLUMNS, where,
					null, null, null, null);
			while (cursor.moveToNext()) {
				SyncedCalendar item = fromCursor(cursor);
				if (item != null) {
					itemList.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}

	/**
	 * Returns null when no row has this id or the query fails. Only the first matching row is
	 * used.
	 */
	public SyncedCalendar getById(int id) {
		SyncedCalendar item = null;

		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

		Cursor cursor = null;
		try	{
			cursor = db.query("SyncedCalendars", SYNCED_COLUMNS, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
			if (cursor.moveToNext()) {
				item = fromCursor(cursor);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return item;
	}

	public List<SyncedCalendar> getBySiteId(int siteId) {
		List<SyncedCalendar> itemList = new ArrayList<SyncedCalendar>();
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();

		Cursor cursor = null;
		try	{
			cursor = db.query("SyncedCalendars", SYNCED_COLUMNS, "SiteId=?", new String[] {String.valueOf(siteId)}, null, null, null);
			while (cursor.moveToNext()) {
				SyncedCalendar item = fromCursor(cursor);
				if (item != null) {
					itemList.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}

	/**
	 * Only the row count matters here, so a single column is selected.
	 */
	public boolean hasSite(int siteId) {
		boolean result = false;
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		Cursor cursor = null;
		try	{
			cursor = db.query("SyncedCalendars", new String[] { "_Id" }, "SiteId=?",
				new String[] {String.valueOf(siteId)}, null, null, null);

			if (cursor.getCount() > 0) {
				result = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}


	/**
	 * A null or empty token returns false before any database access. Otherwise the row is looked
	 * up by id, and the new token is written together with LastSyncTime, so both change in one
	 * update.
	 */
	public boolean updateSyncToken(int id, int siteId, String listId, String newSyncToken) {
		if (org.apache.commons.lang3.StringUtils.isEmpty(newSyncToken)) {
			return false;
		}

		boolean result = false;
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		Cursor cursor = null;

		try	{
			cursor = db.query("SyncedCalendars", new String[] { "_id" },
							"_Id=?", new String[] { String.valueOf(id)}, null, null, null);

			// An id with no row leaves the result false and writes nothing.
			if (cursor.moveToFirst()) {
				int currentId = cursor.getInt(0);
				cursor.close();

				// LastSyncTime is stored as epoch milliseconds, the unit the long field in
				// SyncedCalendar holds.
				DateTime now = new DateTime();
				long nowMillis = now.getMillis();
				ContentValues cv = new ContentValues();
				cv.put("CurrentSyncToken", newSyncToken);
				cv.put("LastSyncTime", nowMillis);

				db.update("SyncedCalendars", cv, "_Id=?",
						new String[]{String.valueOf(id)});
				result = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = true;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns the number of rows removed, which is 0 when nothing matches or the delete fails.
	 */
	public int deleteBySiteId(int siteId) {
		int deleted = 0;
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		try		{
			deleted = db.delete("SyncedCalendars", "SiteId=?",
							new String[] { String.valueOf(siteId) });
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return deleted;
	}

	/**
	 * Stores the paging position and also refreshes LastSyncTime. A null position is written as
	 * NULL. An unknown id updates no rows and reports nothing.
	 */
	public void updateCollectionPosition(int id, String collectionPositionNext) {
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		try {
			DateTime now = new DateTime();
			long nowMillis = now.getMillis();
			ContentValues cv = new ContentValues();
			cv.put("ListItemCollectionPositionNext", collectionPositionNext);
			cv.put("LastSyncTime", nowMillis);
			db.update("SyncedCalendars", cv, "_Id=?",
				new String[]{String.valueOf(id)});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one row inside a transaction and returns the new row id cast to int, or 0 if an
	 * exception was thrown. LastSyncTime, CurrentSyncToken, ListItemCollectionPositionNext,
	 * ListIsDeleted and LastSyncFailed are not set, so they get whatever the table defines for
	 * absent columns.
	 */
	public int insert(int siteId, String listId, int serverTemplate, long calendarId, String name, int dayStartTime,
			int dayEndTime, int syncDayInterval, int syncNightInterval, int readOnly, int reminderMinutes,
			CategoryField categoryField, String viewXml, String viewName, int numPastMonths) {
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		int result = 0;
		db.beginTransaction();
		try	{
			ContentValues cv = new ContentValues();
			cv.put("SiteId", String.valueOf(siteId));
			cv.put("ListId", listId);
			cv.put("ServerTemplate", serverTemplate);
			cv.put("CalendarId", calendarId);
			cv.put("Name", name);
			cv.put("DayStartTime", dayStartTime);
			cv.put("DayEndTime", dayEndTime);
			cv.put("SyncDayInterval", syncDayInterval);
			cv.put("SyncNightInterval", syncNightInterval);
			cv.put("ReadOnly", readOnly);
			cv.put("ReminderMinutes", reminderMinutes);
			// With a null categoryField the column is left out of the insert entirely, instead of
			// being written as NULL.
			if (categoryField != null)
				cv.put("CategoryField", categoryField.name);

			// A null or empty view XML or name is stored as an empty string, so later reads get ""
			// rather than null.
			cv.put("ViewXml", org.apache.commons.lang3.StringUtils.isEmpty(viewXml) ? "" : viewXml);
			cv.put("ViewName", org.apache.commons.lang3.StringUtils.isEmpty(viewName) ? "" : viewName);
			cv.put("NumPastMonths", numPastMonths);

			// The "ListID" null-column argument only matters for an empty ContentValues, which
			// cannot happen here because several values are always put.
			result = (int) (db.insert("SyncedCalendars", "ListID", cv));
			// Reached only if the insert did not throw. Without it, endTransaction rolls the
			// insert back.
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}

		return result;
	}

	/**
	 * Rewrites the user-editable settings of the row with this id. The result is true only when
	 * exactly one row changed, so an unknown id updates 0 rows and returns false. A null
	 * categoryField is written as NULL.
	 */
	public boolean updateSettings(int id, int siteId, String listId, String calendarName, int dayStartTime, int dayEndTime,
		int syncDayInterval, int syncNightInterval, int readOnly, int reminderMinutes, String categoryField) {
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		boolean result = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put("Name", calendarName);
			cv.put("DayStartTime", dayStartTime);
			cv.put("DayEndTime", dayEndTime);
			cv.put("SyncDayInterval", syncDayInterval);
			cv.put("SyncNightInterval", syncNightInterval);
			cv.put("ReadOnly", readOnly);
			cv.put("ReminderMinutes", reminderMinutes);
			cv.put("CategoryField", categoryField);
			int rows = db.update("SyncedCalendars", cv, "_Id=?",
				new String[]{String.valueOf(id)});
			result = rows == 1;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The cursor must already be positioned on a row. Values are read by position in
	 * SYNCED_COLUMNS order, and a null cursor yields null.
	 */
	private SyncedCalendar fromCursor(Cursor cursor) {
		SyncedCalendar item = null;
		if (cursor != null) {
			int id = cursor.getInt(0);
			int siteId = cursor.getInt(1);

			String listId = cursor.getString(2);
			int serverTemplate = cursor.getInt(3);

			int calendarId = cursor.getInt(4);
			String name = cursor.getString(5);

			int dayStartTime = cursor.getInt(6);
			int dayEndTime = cursor.getInt(7);
			int syncDayInterval = cursor.getInt(8);
			int syncNightInterval = cursor.getInt(9);
			long lastSyncTime = cursor.getLong(10);
			String currentSyncToken = cursor.getString(11);
			String listItemCollectionPositionNext = cursor.getString(12);
			int listIsDeleted = cursor.getInt(13);
			int lastSyncFailed = cursor.getInt(14);
			int readOnly = cursor.getInt(15);
			int reminderMinutes = cursor.getInt(16);
			String categoryField = cursor.getString(17);
			String viewXml = cursor.getString(18);
			String viewName = cursor.getString(19);
			int numPastMonths = cursor.getInt(20);

			item = new SyncedCalendar(id, siteId, listId, serverTemplate, calendarId, name, dayStartTime, dayEndTime, syncDayInterval, syncNightInterval,
				lastSyncTime, currentSyncToken, listItemCollectionPositionNext,
				listIsDeleted, lastSyncFailed, readOnly, reminderMinutes, categoryField, viewXml, viewName, numPastMonths);
		}
		return item;
	}

	/**
	 * Both values go in as bound arguments, with siteId converted to text first.
	 */
	public List<SyncedCalendar> getBySiteAndList(int siteId, String listId) {
		List<SyncedCalendar> itemList = new ArrayList<SyncedCalendar>();
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		Cursor cursor = null;
		try	{
			cursor = db.query("SyncedCalendars", SYNCED_COLUMNS, "SiteId=? AND ListId=?",
				new String[] { String.valueOf(siteId), listId }, null, null, null);
			while (cursor.moveToNext()) {
				SyncedCalendar item = fromCursor(cursor);
				if (item != null){
					itemList.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}

	/**
	 * Matches on the CalendarId column, not the row id, and returns the count removed.
	 */
	public int deleteByCalendarId(int calendarId) {
		int deleted = 0;

		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		try	{
			deleted = db.delete("SyncedCalendars", "CalendarId=?", new String[]
				{ String.valueOf(calendarId) });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return deleted;
	}

	/**
	 * Sets the flag on every row for this site and list. Rows set to 1 are the ones
	 * getDeletedCalendars later selects.
	 */
	public boolean setListDeleted(int siteId, String listId, int isDeleted) {
		boolean result = true;

		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		try	{
			ContentValues cv = new ContentValues();
			cv.put("ListIsDeleted", isDeleted);
			int rows = db.update("SyncedCalendars", cv, "SiteId=? AND ListID=?",
							new String[] { String.valueOf(siteId), listId });
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Only the row id selects the row to update.
	 */
	public boolean setLastSyncFailed(int id, int siteId, String listId, int isFailed) {
		boolean result = true;

		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		try	{
			ContentValues cv = new ContentValues();
			cv.put("LastSyncFailed", isFailed);
			int rows = db.update("SyncedCalendars", cv, "_Id=?",
				new String[] { String.valueOf(id) });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


}
