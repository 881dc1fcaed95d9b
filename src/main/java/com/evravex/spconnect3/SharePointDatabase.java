/*
 * Defines the app's SQLite schema (site accounts, caches, list sync state, logs, synced calendars
 * and contacts, bookmarks) through one shared SQLiteOpenHelper. Callers get the helper from
 * getInstance, and the Android framework calls onCreate for a missing database file or onUpgrade
 * when the stored version is below 7, the first time the database is opened. onCreate builds the
 * current schema directly, while onUpgrade replays each later step from the stored version onward.
 */
package com.evravex.spconnect3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SharePointDatabase extends SQLiteOpenHelper {

    /**
     * Lazily created by getInstance and then shared by every caller for the life of the process.
     */
    private static SharePointDatabase instance;

    /**
     * Private so getInstance is the only way to build one. The version number 7 decides whether
     * onUpgrade runs, so raising it also needs a matching new upgrade case and the same change in
     * onCreate.
     */
    private SharePointDatabase(Context context) {
        super(context, "Sharepoint.db", null, 7);
    }

    /**
     * Synchronized so two threads calling at once for the first time cannot each build a helper.
     * Building the helper does not open the file; onCreate or onUpgrade runs later, when a
     * readable or writable database is first requested.
     */
    public synchronized static SharePointDatabase getInstance() {
        if (instance == null) {
            instance = new SharePointDatabase(MyApp.getAppContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a brand-new file, so every table and column that the upgrade steps add
        // must also appear here. A fresh install and an upgraded database should then end with the
        // same schema.
        db.execSQL("CREATE TABLE Sites (_id INTEGER PRIMARY KEY AUTOINCREMENT, Url TEXT, Title TEXT, Username TEXT, Domain TEXT, Password TEXT, AuthMode INTEGER, SharePointVersion INTEGER DEFAULT '0', FullSharePointVersion TEXT DEFAULT \"\", UseBasicSearch INTEGER DEFAULT '0' );");
        db.execSQL("CREATE TABLE Users (_id INTEGER PRIMARY KEY AUTOINCREMENT, Username TEXT, Domain TEXT, Password TEXT);");
        db.execSQL("CREATE TABLE FileCache (_id INTEGER PRIMARY KEY AUTOINCREMENT, LocalFilename TEXT,DocUrl TEXT,LastModified INTEGER,LastAccessed INTEGER,Size INTEGER);");
        db.execSQL("CREATE TABLE LocalStore (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteUrl TEXT,ListID TEXT,UrlEncodedFileRef TEXT,LocalFilePath TEXT);");
        db.execSQL("CREATE TABLE ContentTypes (_id INTEGER PRIMARY KEY AUTOINCREMENT, ListID TEXT,ContentTypeID TEXT,XML TEXT);");
        // Lists has no _id column; its key is the pair (SiteId, ListID), so inserting a second row
        // with the same pair fails. LastSynced, ListXML, ViewId and DisplayPropertiesCount are
        // added here directly, while older databases get them through ALTER TABLE in onUpgrade.
        db.execSQL("CREATE TABLE Lists (SiteId INTEGER,SiteUrl TEXT,ListID TEXT,BaseType TEXT,RootFolder TEXT,OfflineTableName TEXT,ChangeToken TEXT,ListItemCollectionPositionNext TEXT,SyncStatus INTEGER,Views TEXT,CurrentView INTEGER DEFAULT '0',ViewId TEXT,LastSynced INTEGER DEFAULT 0,ListXML TEXT,DisplayPropertiesCount INTEGER DEFAULT -1,PRIMARY KEY (SiteId, ListID));");
        db.execSQL("CREATE TABLE Cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, UpdateTime INTEGER, Url TEXT,Method INTEGER,Params TEXT,Value TEXT);");
        db.execSQL("CREATE TABLE OfflineSyncLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, LogTime INTEGER,SiteId INTEGER,ListId TEXT, Type INTEGER, Value TEXT, SessionId INTEGER );");
        db.execSQL("CREATE TABLE SiteContents (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER,SiteUrl TEXT, SubSitesXML TEXT, ListsXML TEXT );");
        db.execSQL("CREATE TABLE Views (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER, ListId TEXT, XML TEXT );");
        db.execSQL("CREATE TABLE SyncedCalendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER, ListId TEXT, ServerTemplate INTEGER, CalendarId INTEGER, Name TEXT, DayStartTime INTEGER, DayEndTime INTEGER, SyncDayInterval INTEGER DEFAULT 30, SyncNightInterval INTEGER DEFAULT 30, LastSyncTime INTEGER DEFAULT 0, CurrentSyncToken TEXT DEFAULT \"\", ListItemCollectionPositionNext TEXT DEFAULT \"\", ListIsDeleted INTEGER DEFAULT 0, LastSyncFailed INTEGER DEFAULT 0, ReadOnly INTEGER DEFAULT 1, ReminderMinutes INTEGER DEFAULT -1, CategoryField TEXT DEFAULT \"\", ViewXml TEXT DEFAULT \"\", ViewName TEXT DEFAULT \"\", NumPastMonths INTEGER DEFAULT 1 );");
        db.execSQL("CREATE TABLE SyncedContacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER, ListId TEXT, Name TEXT, DayStartTime INTEGER, DayEndTime INTEGER, SyncDayInterval INTEGER DEFAULT 30, SyncNightInterval INTEGER DEFAULT 30, LastSyncTime INTEGER DEFAULT 0, CurrentSyncToken TEXT DEFAULT \"\", ListItemCollectionPositionNext TEXT DEFAULT \"\", ListIsDeleted INTEGER DEFAULT 0, LastSyncFailed INTEGER DEFAULT 0, ReadOnly INTEGER DEFAULT 1, IsSynced INTEGER DEFAULT 0 );");
        db.execSQL("CREATE TABLE Log (_id INTEGER PRIMARY KEY AUTOINCREMENT, TimeMillis INTEGER, LogLevel INTEGER, Category INTEGER, SiteId INTEGER, ListId TEXT, IntData1 INTEGER, IntData2 INTEGER, StringData1 TEXT, StringData2 TEXT, LogString TEXT);");
        db.execSQL("CREATE TABLE SyncedCalendarCategories (_id INTEGER PRIMARY KEY AUTOINCREMENT, CalendarId INTEGER, CategoryItem String, CalendarColorIndex INTEGER );");
        db.execSQL("CREATE TABLE SyncedCalendarsLists (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER, ListId String, SyncedCalendarItemId INTEGER );");
        db.execSQL("CREATE TABLE Bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, NodeType INTEGER, SiteId INTEGER, ListId TEXT, SiteURL TEXT, EncodedAbsFolderUrl TEXT, Title TEXT, URL TEXT, Icon TEXT, Children TEXT, Parent INTEGER, ServerTemplate INTEGER, ViewId TEXT, NumViewFields INTEGER,ContentTypeId TEXT, ListItemId TEXT, QueryText TEXT, SearchScope INTEGER, UnEncodedUrlListPath TEXT, FileType TEXT);");
    }

    /**
     * The cases have no break statements, so control enters at the stored version and falls
     * through every later case. For example, a version 4 database moving to 7 runs case 4
     * (DisplayPropertiesCount), then case 5, then case 6. A stored version with no matching case
     * runs nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        switch (oldVersion)
        {
            // Sites, Users, FileCache, LocalStore and ContentTypes are never created here, so a
            // version 1 database must already hold them.
            case 1:
                db.execSQL("CREATE TABLE Lists (SiteId INTEGER,SiteUrl TEXT,ListID TEXT,BaseType TEXT,RootFolder TEXT,OfflineTableName TEXT,ChangeToken TEXT,ListItemCollectionPositionNext TEXT,SyncStatus INTEGER,Views TEXT,CurrentView INTEGER DEFAULT '0',PRIMARY KEY (SiteId, ListID));");
                db.execSQL("CREATE TABLE Cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, UpdateTime INTEGER, Url TEXT,Method INTEGER,Params TEXT,Value TEXT);");
            case 2:
                db.execSQL("CREATE TABLE OfflineSyncLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, LogTime INTEGER,SiteId INTEGER,ListId TEXT, Type INTEGER, Value TEXT, SessionId INTEGER );");
                // This must run after Lists is created in case 1 when the upgrade starts from
                // version 1. It runs on its own when the upgrade starts from version 2.
                db.execSQL("ALTER TABLE Lists ADD COLUMN LastSynced INTEGER DEFAULT 0");
            case 3:
                // SQLite stores these defaults in rows that already exist, so old Sites rows read
                // 0 without a separate update.
                db.execSQL("ALTER TABLE Sites ADD COLUMN SharePointVersion INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE Sites ADD COLUMN UseBasicSearch INTEGER DEFAULT 0");
                db.execSQL("CREATE TABLE SiteContents (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER,SiteUrl TEXT, SubSitesXML TEXT, ListsXML TEXT );");
                db.execSQL("ALTER TABLE Lists ADD COLUMN ListXML TEXT");
                db.execSQL("ALTER TABLE Lists ADD COLUMN ViewId TEXT");
                db.execSQL("CREATE TABLE Views (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER,ListId TEXT, XML TEXT );");
            case 4:
                db.execSQL("ALTER TABLE Lists ADD COLUMN DisplayPropertiesCount INTEGER DEFAULT -1");
            case 5:
                db.execSQL("ALTER TABLE Sites ADD COLUMN FullSharePointVersion TEXT DEFAULT \"\"");
                // In this step CalendarId is declared UNIQUE, while the onCreate version of
                // SyncedCalendars is not. Upgraded and fresh databases therefore differ on this
                // column.
                db.execSQL("CREATE TABLE SyncedCalendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER, ListId TEXT, ServerTemplate INTEGER, CalendarId INTEGER UNIQUE, Name TEXT, DayStartTime INTEGER, DayEndTime INTEGER, SyncDayInterval INTEGER DEFAULT 30, SyncNightInterval INTEGER DEFAULT 30, LastSyncTime INTEGER DEFAULT 0, CurrentSyncToken TEXT DEFAULT \"\", ListItemCollectionPositionNext TEXT DEFAULT \"\", ListIsDeleted INTEGER DEFAULT 0, LastSyncFailed INTEGER DEFAULT 0, ReadOnly INTEGER DEFAULT 1, ReminderMinutes INTEGER DEFAULT -1, CategoryField TEXT DEFAULT \"\", ViewXml TEXT DEFAULT \"\", ViewName TEXT DEFAULT \"\", NumPastMonths INTEGER DEFAULT 1 );");
                db.execSQL("CREATE TABLE SyncedContacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER, ListId TEXT, Name TEXT, DayStartTime INTEGER, DayEndTime INTEGER, SyncDayInterval INTEGER DEFAULT 30, SyncNightInterval INTEGER DEFAULT 30, LastSyncTime INTEGER DEFAULT 0, CurrentSyncToken TEXT DEFAULT \"\", ListItemCollectionPositionNext TEXT DEFAULT \"\", ListIsDeleted INTEGER DEFAULT 0, LastSyncFailed INTEGER DEFAULT 0, ReadOnly INTEGER DEFAULT 1, IsSynced INTEGER DEFAULT 0 );");
                db.execSQL("CREATE TABLE Log (_id INTEGER PRIMARY KEY AUTOINCREMENT, TimeMillis INTEGER, LogLevel INTEGER, Category INTEGER, SiteId INTEGER, ListId TEXT, IntData1 INTEGER, IntData2 INTEGER, StringData1 TEXT, StringData2 TEXT, LogString TEXT);");
                db.execSQL("CREATE TABLE SyncedCalendarCategories (_id INTEGER PRIMARY KEY AUTOINCREMENT, CalendarId INTEGER, CategoryItem String, CalendarColorIndex INTEGER );");
                db.execSQL("CREATE TABLE SyncedCalendarsLists (_id INTEGER PRIMARY KEY AUTOINCREMENT, SiteId INTEGER, ListId String, SyncedCalendarItemId INTEGER );");
            case 6:
                // This is the last step, matching version 7. A new schema change goes in a new
                // case after this one.
                db.execSQL("CREATE TABLE Bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, NodeType INTEGER, SiteId INTEGER, ListId TEXT, SiteURL TEXT, EncodedAbsFolderUrl TEXT, Title TEXT, URL TEXT, Icon TEXT, Children TEXT, Parent INTEGER, ServerTemplate INTEGER, ViewId TEXT, NumViewFields INTEGER,ContentTypeId TEXT, ListItemId TEXT, QueryText TEXT, SearchScope INTEGER, UnEncodedUrlListPath TEXT, FileType TEXT);");
        }
    }
}
