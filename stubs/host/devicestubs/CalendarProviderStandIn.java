// Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
// lacks (test side, not part of the app). Tests register it with
// Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY).
// It keeps the rows the app writes to Calendars, Events (and their exceptions), Reminders and
// Colors and returns them for the URIs and columns the app reads, with the provider's own rules
// that the sync rests on: a write that is not the sync adapter's (caller_is_syncadapter) marks the
// event dirty, such a delete only marks it deleted, and an exception inserted under
// Events.CONTENT_EXCEPTION_URI/ID belongs to that series (original_id, original_sync_id).
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Keeps the calendar rows in a RowStore of four tables and maps each provider URI onto one of
 * them, narrowing the selection by the id of an id URI. A write to events that is not flagged as
 * the sync adapter's marks the rows dirty; such a delete only sets deleted, a sync adapter's
 * delete removes the rows, and deleting a calendar removes its events first. Unlike the device
 * provider, which lets only sync adapters write colours, any caller may write Colors rows here.
 */
public class CalendarProviderStandIn extends ContentProvider {
    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, EXCEPTION = 5,
            REMINDERS = 6, REMINDER_ID = 7, COLORS = 8;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = CalendarContract.AUTHORITY;
        matcher.addURI(a, "calendars", CALENDARS);
        matcher.addURI(a, "calendars/#", CALENDAR_ID);
        matcher.addURI(a, "events", EVENTS);
        matcher.addURI(a, "events/#", EVENT_ID);
        matcher.addURI(a, "exception/#", EXCEPTION);
        matcher.addURI(a, "reminders", REMINDERS);
        matcher.addURI(a, "reminders/#", REMINDER_ID);
        matcher.addURI(a, "colors", COLORS);
    }

    private RowStore store;

    @Override
    public boolean onCreate() {
        store = new RowStore();
        store.table("Calendars", "account_name TEXT", "account_type TEXT", "name TEXT", "calendar_displayName TEXT",
                "calendar_color INTEGER", "calendar_color_index TEXT", "calendar_access_level INTEGER", "ownerAccount TEXT",
                "sync_events INTEGER", "visible INTEGER", "calendar_timezone TEXT", "deleted INTEGER DEFAULT 0", "dirty INTEGER DEFAULT 0");
        store.table("Events", "calendar_id INTEGER", "title TEXT", "description TEXT", "eventLocation TEXT",
                "dtstart INTEGER", "dtend INTEGER", "duration TEXT", "allDay INTEGER DEFAULT 0", "rrule TEXT",
                "eventTimezone TEXT", "eventStatus INTEGER", "lastDate INTEGER", "deleted INTEGER DEFAULT 0",
                "dirty INTEGER DEFAULT 0", "_sync_id TEXT", "sync_data1 TEXT", "sync_data2 TEXT", "sync_data3 TEXT",
                "sync_data4 TEXT", "sync_data5 TEXT", "sync_data6 TEXT", "original_id INTEGER", "original_sync_id TEXT",
                "originalInstanceTime INTEGER", "originalAllDay INTEGER", "eventColor INTEGER", "eventColor_index TEXT");
        store.table("Reminders", "event_id INTEGER", "method INTEGER", "minutes INTEGER");
        store.table("Colors", "account_name TEXT", "account_type TEXT", "color_index TEXT", "color_type INTEGER", "color INTEGER");
        return true;
    }

    private static boolean bySyncAdapter(Uri uri) {
        return RowStore.isSyncAdapter(uri, CalendarContract.CALLER_IS_SYNCADAPTER);
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                return "Calendars";
            case EVENTS:
            case EVENT_ID:
            case EXCEPTION:
                return "Events";
            case REMINDERS:
            case REMINDER_ID:
                return "Reminders";
            case COLORS:
                return "Colors";
            default:
                throw new IllegalArgumentException("not a calendar provider URI the app uses");
        }
    }

    private static boolean hasId(int match) {
        return match == CALENDAR_ID || match == EVENT_ID || match == REMINDER_ID;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        RowStore.Where where = new RowStore.Where(selection, selectionArgs).andId(uri, hasId(match));
        return store.query(table(match), projection, where.selection, where.args, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matcher.match(uri);
        ContentValues row = new ContentValues(values);
        if (match == EXCEPTION) {
            // the exception takes the series' calendar and is tied to the series
            long masterId = Long.parseLong(uri.getLastPathSegment());
            Cursor master = store.query("Events", new String[]{"calendar_id", "_sync_id", "allDay"}, "_id = ?",
                    new String[]{String.valueOf(masterId)}, null);
            try {
                if (!master.moveToFirst())
                    return null;
                if (!row.containsKey("calendar_id"))
                    row.put("calendar_id", master.getLong(0));
                row.put("original_id", masterId);
                row.put("original_sync_id", master.getString(1));
                row.put("originalAllDay", master.getInt(2));
            } finally {
                master.close();
            }
        }
        // Here lastDate is set only for an event without rrule, and only from dtend, whereas the
        // device provider also works it out for recurring events and from a duration, so a
        // recurring event keeps the lastDate the caller gave, or none.
        if (match == EVENTS || match == EXCEPTION) {
            if (!bySyncAdapter(uri))
                row.put("dirty", 1);
            // the last moment of a single event is its end
            if (row.get("rrule") == null && row.get("dtend") != null)
                row.put("lastDate", row.getAsLong("dtend"));
        }
        long id = store.insert(table(match), row);
        Uri base = match == EXCEPTION ? CalendarContract.Events.CONTENT_URI : uri.buildUpon().clearQuery().build();
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        RowStore.Where where = new RowStore.Where(selection, selectionArgs).andId(uri, hasId(match));
        ContentValues row = new ContentValues(values);
        if ((match == EVENTS || match == EVENT_ID) && !bySyncAdapter(uri))
            row.put("dirty", 1);
        return store.update(table(match), row, where.selection, where.args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        RowStore.Where where = new RowStore.Where(selection, selectionArgs).andId(uri, hasId(match));
        if (match == EVENTS || match == EVENT_ID) {
            if (!bySyncAdapter(uri)) {
                // the user's delete waits for the sync adapter to tell the server
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                deleted.put("dirty", 1);
                return store.update("Events", deleted, where.selection, where.args);
            }
            return store.delete("Events", where.selection, where.args);
        }
        if (match == CALENDARS || match == CALENDAR_ID) {
            // a calendar goes with its events
            Cursor c = store.query("Calendars", new String[]{"_id"}, where.selection, where.args, null);
            try {
                while (c.moveToNext())
                    store.delete("Events", "calendar_id = ?", new String[]{c.getString(0)});
            } finally {
                c.close();
            }
        }
        return store.delete(table(match), where.selection, where.args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
