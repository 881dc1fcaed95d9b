// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks (test side, not part of the app). Tests register it with
// Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
// It keeps the raw contacts and data rows the app writes (also through applyBatch, whose back
// references ContentProvider resolves) and returns them for the URIs and columns the app reads,
// with the provider's own rules that the sync rests on: a change that is not the sync adapter's
// (caller_is_syncadapter) marks the raw contact dirty, such a delete only marks it deleted (and
// hides it from other callers), data rows show their raw contact's sourceid, and a structured
// name keeps its display name and its given and family names in step.
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {
    private static final int RAW_CONTACTS = 1, RAW_CONTACT_ID = 2, DATA = 3, DATA_ID = 4;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    // columns of a data row that come from its raw contact
    private static final List<String> RAW_COLUMNS = Arrays.asList("sourceid", "account_name", "account_type");

    static {
        String a = ContactsContract.AUTHORITY;
        matcher.addURI(a, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
        matcher.addURI(a, "data", DATA);
        matcher.addURI(a, "data/#", DATA_ID);
    }

    private RowStore store;

    @Override
    public boolean onCreate() {
        store = new RowStore();
        store.table("raw_contacts", "account_name TEXT", "account_type TEXT", "sourceid TEXT", "sync1 TEXT", "sync2 TEXT",
                "sync3 TEXT", "sync4 TEXT", "dirty INTEGER DEFAULT 0", "deleted INTEGER DEFAULT 0", "version INTEGER DEFAULT 1");
        List<String> data = new ArrayList<String>(Arrays.asList("raw_contact_id INTEGER", "mimetype TEXT", "is_primary INTEGER DEFAULT 0",
                "is_super_primary INTEGER DEFAULT 0", "data_sync1 TEXT", "data_sync2 TEXT", "data_sync3 TEXT", "data_sync4 TEXT"));
        for (int i = 1; i <= 15; i++)
            data.add("data" + i + (i == 15 ? " BLOB" : " TEXT"));
        store.table("data", data.toArray(new String[data.size()]));
        return true;
    }

    private static boolean bySyncAdapter(Uri uri) {
        return RowStore.isSyncAdapter(uri, ContactsContract.CALLER_IS_SYNCADAPTER);
    }

    private static RowStore.Where where(Uri uri, int match, String selection, String[] args) {
        RowStore.Where where = new RowStore.Where(selection, args);
        if (match == DATA_ID)
            return where.and("data._id = ?", uri.getLastPathSegment());
        return where.andId(uri, match == RAW_CONTACT_ID);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        RowStore.Where where = where(uri, match, selection, selectionArgs);
        if (match == RAW_CONTACTS || match == RAW_CONTACT_ID) {
            if (!bySyncAdapter(uri))
                where = where.and("deleted = 0");
            return store.query("raw_contacts", projection, where.selection, where.args, sortOrder);
        }
        // data rows with the columns of their raw contact
        StringBuilder sql = new StringBuilder("SELECT ");
        // Without a projection only these six columns come back. The real provider returns all of
        // its columns.
        String[] columns = projection != null ? projection : new String[]{"_id", "raw_contact_id", "mimetype", "data1", "data2", "data3"};
        for (int i = 0; i < columns.length; i++) {
            String c = columns[i];
            sql.append(i > 0 ? ", " : "").append(RAW_COLUMNS.contains(c) ? "r." : "data.").append(c).append(" AS ").append(c);
        }
        sql.append(" FROM data LEFT JOIN raw_contacts r ON data.raw_contact_id = r._id");
        if (where.selection != null)
            sql.append(" WHERE ").append(where.selection);
        if (sortOrder != null)
            sql.append(" ORDER BY ").append(sortOrder);
        return store.db.rawQuery(sql.toString(), where.args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matcher.match(uri);
        ContentValues row = new ContentValues(values);
        long id;
        if (match == RAW_CONTACTS) {
            if (!bySyncAdapter(uri))
                row.put("dirty", 1);
            id = store.insert("raw_contacts", row);
        } else {
            completeName(row.getAsString("mimetype"), row);
            id = store.insert("data", row);
            if (!bySyncAdapter(uri))
                touch(row.getAsLong("raw_contact_id"));
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        RowStore.Where where = where(uri, match, selection, selectionArgs);
        ContentValues row = new ContentValues(values);
        if (match == RAW_CONTACTS || match == RAW_CONTACT_ID) {
            if (!bySyncAdapter(uri)) {
                row.put("dirty", 1);
                int n = store.update("raw_contacts", row, where.selection, where.args);
                store.db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE " + where.selection, where.args);
                return n;
            }
            return store.update("raw_contacts", row, where.selection, where.args);
        }
        int n = 0;
        for (long[] ids : rows("data", new String[]{"_id", "raw_contact_id"}, where)) {
            ContentValues one = new ContentValues(row);
            completeName(mimetypeOf(ids[0]), one);
            n += store.update("data", one, "_id = ?", new String[]{String.valueOf(ids[0])});
            if (!bySyncAdapter(uri))
                touch(ids[1]);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        RowStore.Where where = where(uri, match, selection, selectionArgs);
        if (match == RAW_CONTACTS || match == RAW_CONTACT_ID) {
            if (!bySyncAdapter(uri)) {
                // the user's delete waits for the sync adapter to tell the server
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                deleted.put("dirty", 1);
                return store.update("raw_contacts", deleted, where.selection, where.args);
            }
            int n = 0;
            for (long[] ids : rows("raw_contacts", new String[]{"_id"}, where)) {
                store.delete("data", "raw_contact_id = ?", new String[]{String.valueOf(ids[0])});
                n += store.delete("raw_contacts", "_id = ?", new String[]{String.valueOf(ids[0])});
            }
            return n;
        }
        int n = 0;
        for (long[] ids : rows("data", new String[]{"_id", "raw_contact_id"}, where)) {
            n += store.delete("data", "_id = ?", new String[]{String.valueOf(ids[0])});
            if (!bySyncAdapter(uri))
                touch(ids[1]);
        }
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every URI. The real provider returns the MIME type of the raw
        // contact or data rows the URI names.
        return null;
    }

    private List<long[]> rows(String table, String[] columns, RowStore.Where where) {
        List<long[]> rows = new ArrayList<long[]>();
        Cursor c = store.query(table, columns, where.selection, where.args, null);
        try {
            while (c.moveToNext()) {
                long[] r = new long[columns.length];
                for (int i = 0; i < r.length; i++)
                    r[i] = c.getLong(i);
                rows.add(r);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    private String mimetypeOf(long dataId) {
        Cursor c = store.query("data", new String[]{"mimetype"}, "_id = ?", new String[]{String.valueOf(dataId)}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The raw contact changed on the device: the sync adapter has to send it.
     */
    private void touch(Long rawContactId) {
        if (rawContactId != null)
            store.db.execSQL("UPDATE raw_contacts SET dirty = 1, version = version + 1 WHERE _id = ?", new Object[]{rawContactId});
    }

    /**
     * A structured name given by its display name gets given and family names (the last word is
     * the family name), and one given by its parts gets the display name.
     */
    private static void completeName(String mimetype, ContentValues row) {
        if (!StructuredName.CONTENT_ITEM_TYPE.equals(mimetype))
            return;
        String display = row.getAsString(StructuredName.DISPLAY_NAME);
        String given = row.getAsString(StructuredName.GIVEN_NAME);
        String family = row.getAsString(StructuredName.FAMILY_NAME);
        // The real provider splits a name by locale rules into prefix, given, middle, family and
        // suffix parts. Here only the last space divides the given from the family name.
        if (display != null && given == null && family == null) {
            String name = display.trim();
            int space = name.lastIndexOf(' ');
            row.put(StructuredName.GIVEN_NAME, space > 0 ? name.substring(0, space).trim() : null);
            row.put(StructuredName.FAMILY_NAME, space > 0 ? name.substring(space + 1) : name);
        } else if (display == null && (given != null || family != null)) {
            String name = ((given != null ? given : "") + " " + (family != null ? family : "")).trim();
            row.put(StructuredName.DISPLAY_NAME, name);
        }
    }
}
