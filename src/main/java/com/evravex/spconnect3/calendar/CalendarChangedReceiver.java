/*
 * Reacts to a broadcast by finding calendar events that were changed on the device and not yet
 * synced, and asks the Android sync framework to sync each calendar that has any. onReceive checks
 * the app-wide calendar sync switch. syncDirtyCalendars then walks every calendar in
 * SyncedCalendarStore and queries its dirty events through a sync-adapter URI. It calls
 * requestSync for a calendar when the query returns at least one row.
 */
package com.evravex.spconnect3.calendar;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.MyApp;

public class CalendarChangedReceiver extends BroadcastReceiver {


    /**
     * Requests one manual, expedited sync for an Account named after the calendar, with the app's
     * calendar account type. The calendar's site id, list id and store item id go into the sync
     * extras.
     */
    public void requestSync(SyncedCalendarStore.SyncedCalendar a_calendar) {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putInt("site_id", a_calendar.siteId);
        settingsBundle.putString("list_id", a_calendar.listId);
        settingsBundle.putInt("synced_calendar_item_id", a_calendar.id);
        ContentResolver.requestSync(new Account(a_calendar.name, "com.evravex.spconnect.calendar"), CalendarContract.AUTHORITY, settingsBundle);

        AppLog.info(a_calendar.siteId, a_calendar.listId, 200,
                a_calendar.id, String.format("*** Calendar content change notification for calendar = %d ***", a_calendar.calendarId));
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // When calendar sync is turned off, neither the store nor the calendar provider is
        // touched.
        if (!MyApp.hasCalendarSync()) return;

        syncDirtyCalendars();
    }

    private void syncDirtyCalendars() {
        SyncedCalendarStore store = SyncedCalendarStore.getInstance();
        int rows;
        for (SyncedCalendarStore.SyncedCalendar sc : store.getAll()) {
            Cursor c = null;
            try {
                // Only the row ids of events in this calendar with DIRTY = 1 are fetched, because
                // the row count is all that is used.
                c = MyApp.getAppContext().getContentResolver().query(
                        buildSyncAdapterUri(CalendarContract.Events.CONTENT_URI, sc.name, "com.evravex.spconnect.calendar"), new String[]{CalendarContract.Events._ID}, String.format("%s = ? AND %s = 1", CalendarContract.Instances.CALENDAR_ID, CalendarContract.Events.DIRTY),
                        new String[]{String.valueOf(sc.calendarId)}, null);
                rows = c.getCount();

                // However many events are dirty, each calendar gets at most one sync request per
                // broadcast.
                if (rows > 0) {
                    requestSync(sc);
                }
            } catch (SecurityException se) {
                // A missing calendar permission is logged and recorded in the store as a failed
                // last sync for this calendar. The loop then moves on to the next calendar.
                se.printStackTrace();
                AppLog.error(sc.siteId, sc.listId, 200, sc.id, "*** Error: No Calendar Access permissions. ***");
                store.setLastSyncFailed(sc.id, sc.siteId, sc.listId, 1);
            } finally {
                // Closing in finally releases the cursor both after a normal query and after the
                // permission error.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    // Add Account type when building calendar uri
    private Uri buildSyncAdapterUri(Uri uri, String account, String accountType) {
        // Marking the caller as a sync adapter requires the account name and type on the URI. Here
        // they match the Account that requestSync uses.
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
    }
}
