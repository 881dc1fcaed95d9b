/*
 * Stores each list's content types as raw XML rows in the ContentTypes table and reads them back.
 * It works through one eagerly created instance that uses SharePointDatabase's writable
 * connection. Errors are logged and swallowed, so callers get no failure signal.
 */
package com.evravex.spconnect3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ContentTypeDao extends ContextHolder {
	private static ContentTypeDao instance = new ContentTypeDao();
	private ContentTypeDao () {
		super();
	}
	
	public static ContentTypeDao getInstance() {
		return instance;
	}

	/**
	 * The delete and the inserts share one transaction. An exception thrown in the loop skips
	 * setTransactionSuccessful, so endTransaction rolls back and the list's previous rows survive.
	 * An empty list just leaves the list with no rows.
	 */
	public void replaceContentTypes (String listId, List<ContentType> contentTypes) {
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		db.beginTransaction();
		try {
			
			String whereClause = "ListID=?";
			String[] whereArgs = new String[]{ listId };
			db.delete("ContentTypes", whereClause, whereArgs);
			
			for (ContentType contentType : contentTypes) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("ListID", listId);
				initialValues.put("ContentTypeID", contentType.contentTypeId);
				initialValues.put("XML", contentType.xml);
				// The "ListID" nullColumnHack only matters for empty values, which never occur
				// here because ListID is always put.
				db.insert("ContentTypes", "ListID", initialValues);
			}
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList<ContentType> getContentTypes(String listIdParm) {
		ArrayList<ContentType> contentTypes = new ArrayList<ContentType>();
		
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		Cursor cursor = null;
		try {
			// SQLite column names are case-insensitive, so "Xml" reads the column written as
			// "XML".
			String[] columns = new String[] { "Xml" };
			String selection = "ListID = ?";
			String[] selectionArgs = new String[] { listIdParm };
			cursor = db.query("ContentTypes", columns, selection, selectionArgs, null, null, null);
			while(cursor.moveToNext()) {
				String xml = cursor.getString(0);
				contentTypes.add(new ContentType(xml));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// After an error this holds whatever rows were read before it, possibly none.
		return contentTypes;
		
	}

	public void deleteContentTypes (String listId) {
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		try {
			String whereClause = "ListID=?";
			db.delete("ContentTypes", whereClause, new String[]{listId});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteAllContentTypes() {
		MyApp.getAppContext();
		SQLiteDatabase db = SharePointDatabase.getInstance().getWritableDatabase();
		try {
			db.delete("ContentTypes", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
