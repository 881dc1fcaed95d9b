// Part of the stand-ins for the device's calendar and contacts providers (test side, not part of
// the app; Robolectric has neither provider): an in-memory SQLite database whose tables keep the
// rows the app writes. A table starts with the columns of the provider's contract that the app
// reads or selects on (typed as the provider types them, so "calendar_id = ?" matches); a column
// the app writes that the table lacks yet is added on first write.
package devicestubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class RowStore {
    final SQLiteDatabase db = SQLiteDatabase.create(null);

    /**
     * Creates a table with an _id key and the given columns ("name TYPE").
     */
    void table(String name, String... columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns)
            sql.append(", ").append(column);
        db.execSQL(sql.append(")").toString());
    }

    private Set<String> columns(String table) {
        Set<String> names = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext())
                names.add(c.getString(1));
        } finally {
            c.close();
        }
        return names;
    }

    private void addColumns(String table, ContentValues values) {
        Set<String> have = columns(table);
        for (String key : values.keySet()) {
            if (!have.contains(key)) {
                Object v = values.get(key);
                String type = (v instanceof Integer || v instanceof Long || v instanceof Boolean) ? "INTEGER" : "TEXT";
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\" " + type);
            }
        }
    }

    long insert(String table, ContentValues values) {
        // A column outside the contract is added to the table here and kept. The real providers do
        // not store such a column.
        addColumns(table, values);
        return db.insertOrThrow(table, null, values);
    }

    int update(String table, ContentValues values, String where, String[] args) {
        addColumns(table, values);
        return db.update(table, values, where, args);
    }

    int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    Cursor query(String table, String[] projection, String where, String[] args, String order) {
        return db.query(table, projection, where, args, null, null, order);
    }

    /**
     * A selection and its arguments.
     */
    static class Where {
        final String selection;
        final String[] args;

        Where(String selection, String[] args) {
            this.selection = selection;
            this.args = args;
        }

        /**
         * This selection narrowed by one more clause with its arguments.
         */
        Where and(String clause, String... clauseArgs) {
            String s = (selection == null || selection.length() == 0) ? clause : "(" + selection + ") AND " + clause;
            return new Where(s, concat(args, clauseArgs));
        }

        /**
         * Narrowed to the row the URI names (".../table/ID") when it names one.
         */
        Where andId(Uri uri, boolean hasId) {
            return hasId ? and("_id = ?", uri.getLastPathSegment()) : this;
        }
    }

    static boolean isSyncAdapter(Uri uri, String parameter) {
        return "true".equalsIgnoreCase(uri.getQueryParameter(parameter));
    }

    static String[] concat(String[] a, String... b) {
        if (a == null)
            return b.length == 0 ? null : b;
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
