/*
 * Creates or updates an Android calendar for a site list and schedules its periodic sync. run
 * loads the stored record by calendarId and saves it. With no record, saveCalendar registers a new
 * account, inserts a color palette and a calendar row through the calendar provider as a sync
 * adapter, then writes a SyncedCalendarStore record. With a record, it changes the calendar's
 * color and stored settings. On status 0, run reloads the record and adds a periodic sync for the
 * account. calendarStore and localCalendar are assigned in run and must be set before saveCalendar
 * is called.
 */
package com.evravex.spconnect3.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.BackgroundTask;
import com.evravex.spconnect3.CategoryField;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.ViewInfo;

import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.LocalDateTime;

public class CalendarSyncTask extends BackgroundTask {
    /**
     * Id looked up in SyncedCalendarStore; when no record matches, a new one is created and this
     * field is overwritten with its id so run can reload it.
     */
    public int calendarId;
    private SiteConnection site;
    private String listId;
    private int listKind;
    private String accountName;
    private int colorIndex;
    private int reminderMinutes;
    private int alertMinutes;
    private int repeatDays;
    private int durationMinutes;
    private boolean readOnly;
    private int accessLevel;
    private CategoryField settings;
    private HashMap<String, Integer> calendarIdMap;
    private ViewInfo source;
    private int flags;

    /**
     * Both are assigned at the start of run, and saveCalendar reads them to choose between
     * creating and updating.
     */
    private SyncedCalendarStore calendarStore;
    private SyncedCalendarStore.SyncedCalendar localCalendar;


    public CalendarSyncTask(int calendarId, SiteConnection site, String listId, int listKind, String accountName, int colorIndex, int reminderMinutes,
                            int alertMinutes, int repeatDays, int durationMinutes, boolean readOnly, int accessLevel, CategoryField settings,
                            HashMap<String, Integer> calendarIdMap,
                            ViewInfo source,
                            int flags) {
        this.calendarId = calendarId;
        this.site = site;
        this.listId = listId;
        this.listKind = listKind;
        this.accountName = accountName;
        this.colorIndex = colorIndex;
        this.reminderMinutes = reminderMinutes;
        this.alertMinutes = alertMinutes;
        this.repeatDays = repeatDays;
        this.durationMinutes = durationMinutes;
        this.readOnly = readOnly;
        this.accessLevel = accessLevel;
        this.settings = settings;
        this.calendarIdMap = calendarIdMap;
        this.source = source;
        this.flags = flags;

        // Initial value; run replaces it with the code returned by saveCalendar.
        status = 0;
    }

    // Returns 0 on success, 1 on failure and 2 if the account already exists.
    private int saveCalendar(String accountName, int colorIndex, int reminderMinutes, int alertMinutes, int repeatDays, int durationMinutes, boolean readOnly, int accessLevel, CategoryField settings, HashMap<String, Integer> calendarIdMap, ViewInfo source, int flags) {
        // Parameters mirror the fields of the same names, which run passes in unchanged.
        ContentResolver resolver = MyApp.getAppContext().getContentResolver();
        ContentValues values = new ContentValues();

        // Stays 1 unless a branch completes, so each early failure path returns the failure code.
        int result = 1;

        // No stored record means first-time setup: the account, colors, provider calendar row and
        // store record are created in that order.
        if (localCalendar == null) {
            AccountManager accountManager = android.accounts.AccountManager.get(MyApp.getAppContext());
            Account[] accounts = accountManager.getAccountsByType("com.evravex.spconnect.calendar");

            // Any existing account of this type with the same name stops creation with code 2,
            // before anything is written.
            for (Account account : accounts)
                if (org.apache.commons.lang3.StringUtils.equals(account.name, accountName))
                    return 2;

            Account newAccount = new Account(accountName, "com.evravex.spconnect.calendar");
            // The account is added with no password and no user data; a false return ends creation
            // with code 1.
            if (!accountManager.addAccountExplicitly(newAccount, null, null)) {
                AppLog.error(site.id, listId, 200, calendarId, "Error: Failed to register contacts account name = " + accountName);
                return result;
            }

            //add color
            int colors[] = MyApp.getAppContext().getResources().getIntArray(R.array.colors_array);
            // Each palette entry is inserted twice, once as a calendar color and once as an event
            // color, keyed by its index, so key "3" is the fourth color; CALENDAR_COLOR_KEY below
            // selects one of these keys by colorIndex.
            for (int i = 0; i < colors.length; i++)
                insertColor(resolver, accountName, "com.evravex.spconnect.calendar", String.valueOf(i), Colors.TYPE_CALENDAR, colors[i]);

            for (int i = 0; i < colors.length; i++)
                insertColor(resolver, accountName, "com.evravex.spconnect.calendar", String.valueOf(i), Colors.TYPE_EVENT, colors[i]);

            values.put(Calendars.ACCOUNT_NAME, accountName);
            values.put(Calendars.ACCOUNT_TYPE, "com.evravex.spconnect.calendar");
            values.put(Calendars.NAME, accountName);
            values.put(Calendars.CALENDAR_DISPLAY_NAME, accountName);
            values.put(Calendars.CALENDAR_COLOR_KEY, colorIndex);

            // The calendar is created with owner access, marked synced and visible, and set to the
            // device's current default time zone.
            values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
            values.put(Calendars.OWNER_ACCOUNT, "com.evravex.spconnect.calendar");
            values.put(Calendars.SYNC_EVENTS, 1);
            values.put(Calendars.VISIBLE, 1);
            values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());

            // The inserted row's id is read from the last path segment of the returned URI. A null
            // URI falls into the error branch below; a non-numeric segment throws here.
            Uri calendarUri = resolver.insert(buildSyncUri(Calendars.CONTENT_URI, accountName, "com.evravex.spconnect.calendar"), values);
            int androidCalendarId = calendarUri != null ? Integer.parseInt(calendarUri.getLastPathSegment()) : 0;

            if (androidCalendarId > 0) {
                // Without a source view, the stored query is null and the destination name is
                // empty.
                String orgQuery = source != null ? source.query : null;
                String destName = source != null ? source.displayName : "";

                // readOnly is stored inverted, as 1 for writable and 0 for read-only. A positive
                // returned id counts as success and replaces calendarId, which run later uses to
                // reload.
                calendarId = calendarStore.insert(site.id, listId, listKind, androidCalendarId, accountName, reminderMinutes, alertMinutes, repeatDays, durationMinutes, readOnly ? 0 : 1, accessLevel, settings, orgQuery, destName, flags);
                if (calendarId > 0) {
                    result = 0;
                    AppLog.info(site.id, listId, 200, calendarId, "Created Android with calendarId = " + androidCalendarId);
                }

                // Category colors are keyed by the provider's calendar id, not the store record
                // id.
                if (settings != null && settings.choices != null)
                    CalendarCategoryStore.getInstance().saveCategoryColors(androidCalendarId, calendarIdMap);
            }
            else
                AppLog.error(site.id, listId, 200, calendarId, "Error: Failed to create local calendar.");
        }
        else {
            // For an existing calendar, only the color key changes in the provider row, addressed
            // by appending the stored Android calendar id to the sync-adapter URI.
            values.put(Calendars.CALENDAR_COLOR_KEY, this.colorIndex);

            int rowsUpdated = resolver.update(Uri.withAppendedPath(buildSyncUri(Calendars.CONTENT_URI, accountName, "com.evravex.spconnect.calendar"), String.valueOf(localCalendar.calendarId)), values, null, null);
            // Store settings are written only after the provider update changed at least one row;
            // zero rows leaves failure code 1.
            if (rowsUpdated > 0) {
                AppLog.info(site.id, listId, 200, localCalendar.id, "Updated local calendar = " + localCalendar.calendarId);

                // The category field is stored by name, or as an empty string when none is set.
                if (calendarStore.updateSettings(localCalendar.id, site.id, listId, accountName, reminderMinutes, alertMinutes, repeatDays, durationMinutes, readOnly ? 0 : 1, accessLevel, settings != null ? settings.name : "")) {
                    CalendarCategoryStore store = CalendarCategoryStore.getInstance();
                    // Colors are replaced when the field has choices and deleted otherwise, so
                    // clearing the category also clears its old colors.
                    if (settings != null && settings.choices != null)
                        store.saveCategoryColors(localCalendar.calendarId, calendarIdMap);
                    else
                        store.deleteCategoryColors(localCalendar.calendarId);

                    result = 0;
                }
                else
                    AppLog.error(site.id, listId, 200, localCalendar.id, "Error: Failed to update SPConnect calendar.");
            }
            else
                AppLog.error(site.id, listId, 200, localCalendar.id, "Error: Failed to update ContactsCalendar calendar.");
        }

        return result;
    }

    @Override
    public void run() {
        calendarStore = SyncedCalendarStore.getInstance();
        localCalendar = calendarStore.getById(calendarId);

        // Taken before saveCalendar, because a successful create leaves calendarId pointing at a
        // stored record.
        boolean isNew = localCalendar == null;

        status = saveCalendar(accountName, colorIndex, reminderMinutes, alertMinutes, repeatDays, durationMinutes, readOnly, accessLevel, settings, calendarIdMap, source, flags);
        if (status == 0) {
            // Reloaded because a create only set calendarId; the record supplies its own id and
            // the sync interval.
            localCalendar = calendarStore.getById(calendarId);
            if (localCalendar != null) {
                // The interval is in minutes for the current local time, while addPeriodicSync
                // takes seconds, so 15 becomes 900.
                int syncInterval = localCalendar.syncIntervalAt(new LocalDateTime());
                Account athAcct = new Account(accountName, "com.evravex.spconnect.calendar");

                if (isNew) {
                    // Only a new account is made syncable and set to sync automatically for the
                    // calendar authority; an updated account keeps its existing settings.
                    ContentResolver.setIsSyncable(athAcct, CalendarContract.AUTHORITY, 1);
                    ContentResolver.setSyncAutomatically(athAcct, CalendarContract.AUTHORITY, true);

                    Bundle extras = new Bundle();
                    extras.putInt("site_id", site.id);
                    extras.putString("list_id", listId);
                    extras.putInt("synced_calendar_item_id", localCalendar.id);
                    ContentResolver.addPeriodicSync(athAcct, CalendarContract.AUTHORITY, extras, syncInterval*60);
                }
                else {
                    // The same account, authority and extras as at creation make addPeriodicSync
                    // update the existing schedule's period instead of adding a second one.
                    Bundle extras = new Bundle();
                    extras.putInt("site_id", site.id);
                    extras.putString("list_id", listId);
                    extras.putInt("synced_calendar_item_id", localCalendar.id);
                    AppLog.info(site.id, listId, 200, localCalendar.id, String.format("Update periodic syncInterval: %s mins", syncInterval));
                    ContentResolver.addPeriodicSync(athAcct, CalendarContract.AUTHORITY, extras, syncInterval*60);
                }
            }
        }
    }


    /**
     * Inserts the specified color for the given <var>account</var>.
     *
     * @param account The account this color should belong to.
     * @param colorKey An arbitrary string that uniquely identifies the color.
     * @param colorType Can be {@link Colors#TYPE_CALENDAR} or {@link Colors#TYPE_EVENT}.
     * @param color The RGB-representation of the color as an 8-bit per channel int.
     * @return the id of the inserted color row
     */
    public long insertColor(ContentResolver resolver, String account, String accountType, String colorKey, final int colorType, final int color) {
        // Written through the sync-adapter URI for the given account; a null result URI gives 0
        // instead of a row id.
        Uri uri = buildSyncUri(Colors.CONTENT_URI, account, accountType);
        final ContentValues values = new ContentValues();

        values.put(Colors.COLOR_KEY, colorKey);
        values.put(Colors.COLOR_TYPE, colorType);
        values.put(Colors.COLOR, color);

        Uri colorUri = resolver.insert(uri, values);
        return colorUri != null ? ContentUris.parseId(colorUri) : 0;
    }

    /**
     * Adds the sync-adapter flag plus account name and type as query parameters, which the
     * calendar provider reads to treat the write as coming from that account's sync adapter.
     */
    private Uri buildSyncUri(Uri uri, String account, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }
}
