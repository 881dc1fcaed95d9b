/*
 * Syncs one configured calendar in two directions: between the device calendar provider and a
 * remote list reached through web-service calls. onPerformSync reads a site id, list id and
 * synced-calendar id from the sync extras and loads that calendar's stored settings. It then pages
 * through server changes, applying deletions first and then inserts, updates and exception
 * instances. Once the last page is done, it gathers locally dirty events, sends them as one batch
 * and writes the returned server ids and modified times back to the provider. Helpers read the
 * _SyncedCalendarItem and colorIndexByName fields, which onPerformSync sets first, so they work
 * only within a sync run.
 */
package com.evravex.spconnect3.calendar;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.FileUtils;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.SiteDatabase;
import com.evravex.spconnect3.SpWebServiceUtil;
import com.evravex.spconnect3.contacts.ItemStatus;
import com.evravex.spconnect3.text.DescriptionConverter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Sync adapter for the calendar authority. Every provider write here goes through
 * buildSyncAdapterUri, so the provider treats it as coming from a sync adapter for the account
 * named by the stored calendar.
 */
public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {
    ContentResolver contentResolver;
    /**
     * The stored settings of the calendar being synced in the current run, loaded in
     * onPerformSync. Helpers read its name as the account name for provider URIs, its id for
     * logging, and its reminder minutes.
     */
    private SyncedCalendarStore.SyncedCalendar _SyncedCalendarItem;
    /**
     * Maps a server category name to an event color index for the current calendar, loaded once
     * per run. When null, upsertServerEvent writes no color columns at all.
     */
    private Map<String, Integer> colorIndexByName;

    public CalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }

    /**
     * Writes one server event into the provider and returns 1 on success, 0 when skipped or not
     * written, or the updated row count on update. Exception instances (types 3 and 4) are always
     * inserted beneath their local master event, whatever isInsert says. Other types are inserted
     * or updated by the server id kept in SYNC_DATA1. Date parse failures propagate as
     * ParseException to the caller, which logs them per event.
     */
    private int upsertServerEvent(int siteId, String listId, int calendarId, ServerCalendarEvent serverEventItem, boolean isInsert) throws ParseException {
        // A zero calendar id means there is no local calendar to write into, so nothing is done.
        if (calendarId == 0) {
            return 0;
        }
        ContentResolver cr;
        ContentValues values = null;
        int count = 1;
        Uri uri;
        Cursor cursor = null;

        try {
            cr = MyApp.getAppContext().getContentResolver();
            values = new ContentValues();
            // Types 3 and 4 are single occurrences of a recurring series, so they need the local
            // row of the master series, found by its server id in SYNC_DATA1.
            if (serverEventItem.eventType == 3 || serverEventItem.eventType == 4) {
                uri = buildSyncAdapterUri(CalendarContract.Events.CONTENT_URI, _SyncedCalendarItem.name, "com.evravex.spconnect.calendar");
                cursor = MyApp.getAppContext().getContentResolver().query(
                        uri,
                        new String[]{CalendarContract.Events._ID},
                        String.format("calendar_id = ? AND sync_data1 = ?"),
                        new String[]{String.valueOf(calendarId), serverEventItem.masterSeriesItemId},
                        null);
                // Without the master event locally, the exception has nothing to attach to, so it
                // is dropped with 0; the finally block still closes the cursor.
                if (cursor.moveToFirst() == false) {
                    return 0;
                }
                int originalEventId = cursor.getInt(0);
                // ORIGINAL_INSTANCE_TIME tells the provider which occurrence of the series this
                // row replaces, taken from the server's recurrence id.
                long originalInstanceTime = FileUtils.parseDate(serverEventItem.recurrenceId).getTime();
                values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
                values.put(CalendarContract.Events.SYNC_DATA1, serverEventItem.eventId);
                values.put(CalendarContract.Events.SYNC_DATA6, serverEventItem.modifiedTime);
                values.put(CalendarContract.Events._SYNC_ID, serverEventItem.eventId);
                // Type 3 cancels an occurrence. The row starts at the original instance time with
                // status cancelled, so the provider hides that occurrence.
                if (serverEventItem.eventType == 3) {
                    count = 0;
                    values.put(CalendarContract.Events.DTSTART, originalInstanceTime);
                    values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
                } else if (serverEventItem.eventType == 4) {
                    long startTime = FileUtils.parseDate(serverEventItem.startTime).getTime();
                    values.put(CalendarContract.Events.DTSTART, startTime);
                    long endTime = FileUtils.parseDate(serverEventItem.endTime).getTime();
                    count = 0;
                    values.put(CalendarContract.Events.DURATION, String.format("P%dS", (endTime - startTime) / 1000));
                    values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                } else {
                    count = 0;
                }
                values.put(CalendarContract.Events.TITLE, serverEventItem.title);
                values.put(CalendarContract.Events.EVENT_LOCATION, serverEventItem.location);

                // Inserting under CONTENT_EXCEPTION_URI with the master's id appended lets the
                // provider create the exception row linked to that master.
                uri = buildSyncAdapterUri(Uri.withAppendedPath(CalendarContract.Events.CONTENT_EXCEPTION_URI, String.valueOf(originalEventId)), _SyncedCalendarItem.name, "com.evravex.spconnect.calendar");
                Uri response = cr.insert(uri, values);
                // count was zeroed in both branches above, so it becomes 1 only when the provider
                // returns a positive row id; a null response leaves 0.
                if (response != null) {
                    long eventId = Long.parseLong(response.getLastPathSegment());
                    if (eventId > 0) {
                        count = 1;
                    } else {
                        AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, "Not inserted: serverEventItem = " + serverEventItem);
                        count = 0;
                    }
                }
                return count;
            }

            // Non-exception events: single events (type 0) and series (type 1); both insert and
            // update share the values built below.
            long startTime = FileUtils.parseDate(serverEventItem.startTime).getTime();
            long endTime = FileUtils.parseDate(serverEventItem.endTime).getTime();
            values.put(CalendarContract.Events.SYNC_DATA6, serverEventItem.modifiedTime);
            // All-day ends are pushed one minute later and stored in UTC, as the provider expects
            // for all-day events. For example, an end of 23:59 becomes midnight of the next day.
            if (serverEventItem.allDay == true) {
                endTime += 1000 * 60; // pad all-day end by one minute
                values.put(CalendarContract.Events.ALL_DAY, 1);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
            } else {
                values.put(CalendarContract.Events.ALL_DAY, 0);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            }
            values.put(CalendarContract.Events.DTSTART, startTime);
            values.put(CalendarContract.Events.TITLE, serverEventItem.title);
            values.put(CalendarContract.Events.EVENT_LOCATION, serverEventItem.location);
            // An empty server description is not written, so an update leaves any existing local
            // description in place.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(serverEventItem.description)) {
                values.put(CalendarContract.Events.DESCRIPTION, new DescriptionConverter().convert(serverEventItem.description));
            }
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            long eventId = 0;
            // A single event gets an explicit DTEND. A series instead gets DURATION and RRULE, and
            // for other type values neither end nor duration is written.
            if (serverEventItem.eventType == 0) {
                values.put(CalendarContract.Events.DTEND, endTime);
            } else if (serverEventItem.eventType == 1) {
                values.put(CalendarContract.Events.SYNC_DATA3, serverEventItem.uid);

                // DTSTART is replaced with the date RecurrenceRule.nextDate gives for the parsed
                // start; the RRULE text is then built from that moved start and the server
                // duration in seconds.
                LocalDateTime startDate = new LocalDateTime(FileUtils.parseDate(serverEventItem.startTime).getTime());
                LocalDateTime nextOccurance = serverEventItem.recurrenceRule.nextDate(startDate, serverEventItem.allDay);
                startTime = nextOccurance.toDateTime().getMillis();
                values.put(CalendarContract.Events.DTSTART, startTime);
                int duration = serverEventItem.durationSeconds;
                values.put(CalendarContract.Events.DURATION, String.format("P%dS", duration));
                String rrule = serverEventItem.recurrenceRule.toRuleString(startTime, duration);
                values.put(CalendarContract.Events.RRULE, rrule);
            }

            uri = buildSyncAdapterUri(CalendarContract.Events.CONTENT_URI, _SyncedCalendarItem.name, "com.evravex.spconnect.calendar");
            // Clearing DIRTY keeps the client pass later in this run from sending the server's own
            // data back to it.
            values.put(CalendarContract.Events.DIRTY, 0);
            // On insert, the server id goes into SYNC_DATA1, the column every lookup, delete and
            // update in this class matches on, and into _SYNC_ID.
            if (isInsert) {
                values.put(CalendarContract.Events.SYNC_DATA1, serverEventItem.eventId);
                values.put(CalendarContract.Events._SYNC_ID, serverEventItem.eventId);
                // A color is set only when the category maps to a known index; otherwise the
                // provider's default color applies.
                if (colorIndexByName != null && !org.apache.commons.lang3.StringUtils.isEmpty(serverEventItem.category)) {
                    Integer colorIndex = colorIndexByName.get(serverEventItem.category);
                    if (colorIndex != null) {
                        values.put(CalendarContract.Events.EVENT_COLOR_KEY, colorIndex);
                    }
                }
                Uri response = cr.insert(uri, values);
                // The new row id is the last path segment of the returned URI. Only a positive id
                // gets the default reminder.
                eventId = Long.parseLong(response.getLastPathSegment());
                if (eventId > 0) {
                    insertReminder(cr, eventId);
                } else {
                    count = 0;
                    AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, String.format("*** Error: Not inserted: serverEventItem = %s ***", serverEventItem.toString()));
                }
            } else {
                // On update, a category without a mapped index clears both the color key and the
                // color, so a removed category also removes the old color. With no map loaded,
                // colors are left untouched.
                if (colorIndexByName != null) {
                    Integer colorIndex = colorIndexByName.get(serverEventItem.category);
                    if (colorIndex != null) {
                        values.put(CalendarContract.Events.EVENT_COLOR_KEY, colorIndex);
                    } else {
                        values.putNull(CalendarContract.Events.EVENT_COLOR_KEY);
                        values.putNull(CalendarContract.Events.EVENT_COLOR);

                    }
                }

                // Updates match on calendar id plus server id, and SYNC_DATA1 itself is not
                // rewritten. The returned row count becomes the result, so 0 means no local row
                // carried that server id.
                int result = cr.update(uri, values,
                        String.format("%s = ? AND %s = ?", CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.SYNC_DATA1), new String[]{String.valueOf(calendarId), String.valueOf(serverEventItem.eventId)});
                if (result == 0) {
                    AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, String.format("*** Error: Not inserted: serverEventItem = %s ***", serverEventItem.toString()));
                }
                count = result;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Parses a formatted date, sets its seconds to zero in UTC and formats it again. The zone
     * switch keeps the instant, so only the seconds change: 14:37:25.500 becomes 14:37:00.500. If
     * parsing or formatting throws, the input string is returned unchanged.
     */
    private String toUtcMinute(String ltzDateString) {
        String utcString = ltzDateString;
        try {
            Date ltzDate = FileUtils.parseDate(utcString);
            DateTime dt = new DateTime(ltzDate);
            DateTime utcTime = dt.withZone(DateTimeZone.UTC).withSecondOfMinute(0);
            utcString = FileUtils.formatDate(utcTime.toDate());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return utcString;
    }

    /**
     * Runs one sync for the calendar named in the extras. A request without a site id, list id or
     * synced-calendar id does nothing. Each server page updates the stored failure flag,
     * collection position and delta token. The client push runs only after the last page. Any
     * uncaught exception marks the last sync as failed.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              final ContentProviderClient provider, SyncResult syncResult) {

        AppLog.info(200, String.format("*** onPerformSync(account type = %s, account name = %s) ***", account.type, account.name));
        int siteId = 0;
        int calendarId = 0;
        int calendarItemId = 0;
        String listId = "";
        if (extras != null) {
            siteId = extras.getInt("site_id");
            listId = extras.getString("list_id");
            calendarItemId = extras.getInt("synced_calendar_item_id");
        }

        // A zero int or empty list id means the extra was missing, since Bundle.getInt returns 0
        // for absent keys.
        if (siteId == 0 || org.apache.commons.lang3.StringUtils.isEmpty(listId) || calendarItemId == 0) {
            AppLog.debug(200, String.format("Skipping ... siteId = %d, listId = %s, syncedCalendarItemId = %d", siteId, listId, calendarItemId));
            return;
        }
        SyncedCalendarStore calendarStore = SyncedCalendarStore.getInstance();
        Context context = MyApp.getAppContext();

        try {
            //** Get Synced Calendar Item **/
            _SyncedCalendarItem = calendarStore.getById(calendarItemId);
            if (_SyncedCalendarItem == null) {
                AppLog.error(siteId, listId, 200, calendarItemId, String.format("*** Error: syncedCalendarItem is null. syncedCalendarItemId = %d.***", calendarItemId));
                return;
            }

            // Without the calendar-sync purchase the run stops and is recorded as failed, so the
            // stored state shows why nothing synced.
            if (MyApp.hasCalendarSync() == false) {
                AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, "*** Error: No Calendar Sync Purchased. ***");
                calendarStore.setLastSyncFailed(calendarItemId, siteId, listId, 1);
                return;
            }
            // When the server list is gone, automatic sync for this account on the calendar
            // authority is switched off and the run ends without marking a failure.
            if (_SyncedCalendarItem.listIsDeleted == 1) {
                AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, String.format("*** SharePoint List does not exist. Disable sync. Skip: %s", _SyncedCalendarItem.name));
                ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, false);
                return;
            }
            // The periodic interval is checked on every run, so a schedule that depends on time of
            // day is applied by the next sync.
            updatePeriodicSyncInterval(siteId, listId, calendarItemId, account);

            calendarId = _SyncedCalendarItem.calendarId;

            /**********************
             *
             * SERVER SYNC
             *
             **************************************/
            List<SiteConnection> _Sites = SiteDatabase.getInstance().getSites(siteId);
            // getSites is used with the site id and only its first entry is taken; an empty list
            // ends the run without setting the failure flag.
            if (_Sites.size() == 0) {
                AppLog.error(200, String.format("*** Error: Site is not found for calendar: %s ***", _SyncedCalendarItem.name));
                return;
            }
            SiteConnection site = _Sites.get(0);

            /********* Get Calendar Items to add, update *********
             *
             */
            AppLog.info(siteId, listId, 200, _SyncedCalendarItem.id, "*** Start server sync: " + _SyncedCalendarItem.name + " ***");
            LocalDateTime rangeStartDate = null;
            int numPastMonths = _SyncedCalendarItem.numPastMonths;
            // With numPastMonths above 0, the server query starts that many months back. Otherwise
            // rangeStartDate stays null and the query has no lower bound. For example, 3 months
            // back from today gives a start date normalised by FileUtils.truncateToDay.
            if (numPastMonths > 0) {
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime pastEndDate = now.minusMonths(_SyncedCalendarItem.numPastMonths);
                rangeStartDate = FileUtils.truncateToDay(pastEndDate);
            }

            // Paging resumes from the position saved by an earlier page, so an interrupted run
            // continues where it stopped.
            String collectionPosition = _SyncedCalendarItem.listItemCollectionPositionNext;
            colorIndexByName = CalendarCategoryStore.getInstance().getCategoryColors(calendarId);

            // Page through the server changes, then push the client changes
            while (true) {
                // Each request asks for at most 10 items from the saved position; the same 10 is
                // the full-page test further down.
                CalendarChangesResult serverResult = SpWebServiceUtil.getCalendarChanges(site, listId, _SyncedCalendarItem.serverTemplate,
                        site.url, rangeStartDate, 10, collectionPosition,
                        _SyncedCalendarItem.currentSyncToken, _SyncedCalendarItem.categoryField, _SyncedCalendarItem.viewXml);

                if (serverResult.call.isSuccess() == true) {
                    CalendarEventBundle calendarItems = serverResult.changes;

                    /** Server Batch: Process Deleted Items */
                    int nDeleted = 0;
                    AppLog.info(siteId, listId, 200, _SyncedCalendarItem.id, "Found " + calendarItems.itemIds.size() + " deletes on the server.");
                    // Server deletions are applied before changes; passing false makes a missing
                    // local row log as an error.
                    for (long eventId : calendarItems.itemIds) {
                        int n = deleteEvent(siteId, listId, calendarId, eventId, false);
                        nDeleted += n;
                    }
                    AppLog.info(siteId, listId, 200, _SyncedCalendarItem.id, "Deleted " + nDeleted + " events on the device.");

                    /*** Server Batch: Process Inserts, Updates */
                    AppLog.info(siteId, listId, 200, _SyncedCalendarItem.id, "Found " + calendarItems.events.size() + " changed events on the server.");
                    int nUpdated = 0;
                    int nInserted = 0;
                    int nException = 0;
                    if (calendarItems.events.size() > 0) {
                        for (ServerCalendarEvent serverEventItem : calendarItems.events) {
                            // A local row with the same server id decides between insert and
                            // update; it is null for new events.
                            CalendarEvent clientEventItem = getEventBySyncId(context, calendarId, Integer.valueOf(serverEventItem.eventId));
                            if (clientEventItem != null) {
                                // Compare modified dates
                                boolean serverItemIsMoreRecent = true;
                                try {
                                    Date serverModifiedTime = FileUtils.parseDate(serverEventItem.modifiedTime);
                                    Date clientServerModifiedTime = FileUtils.parseDate(clientEventItem.serverLastModifiedTime);
                                    serverItemIsMoreRecent = serverModifiedTime.after(clientServerModifiedTime);
                                } catch (Exception ex) {
                                    AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, String.format("*** Error: parsing modified time = %s ***", ex.getMessage()));
                                }
                                if (serverItemIsMoreRecent == false) {
                                    continue;
                                }
                            }

                            try {
                                // Events that belong to a series are handled only for types 3 and
                                // 4; others with a master id are skipped. The old exception row is
                                // deleted first with true, so no error is logged when none exists.
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(serverEventItem.masterSeriesItemId)) {
                                    if (serverEventItem.eventType == 3 || serverEventItem.eventType == 4) {
                                        // Replace the stored instance with the server's version
                                        deleteEvent(siteId, listId, calendarId, Long.parseLong(serverEventItem.eventId), true);
                                        nException += upsertServerEvent(siteId, listId, calendarId, serverEventItem, true);
                                    }
                                } else if (clientEventItem == null) {
                                    long startTime = FileUtils.parseDate(serverEventItem.startTime).getTime();
                                    long endTime = FileUtils.parseDate(serverEventItem.endTime).getTime();
                                    nInserted += upsertServerEvent(siteId, listId, calendarId, serverEventItem, true);
                                } else {
                                    nUpdated += upsertServerEvent(siteId, listId, calendarId, serverEventItem, false);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.error(site.id, listId, 200, _SyncedCalendarItem.id, String.format("*** Error: serverEventItem = %s, %s", serverEventItem.toString(), ex.getMessage()));
                            }
                        }
                    }
                    AppLog.info(site.id, listId, 200, _SyncedCalendarItem.id, String.format("Server Changes: updated = %d, inserted = %d, exception = %d", nUpdated, nInserted, nException));
                } else {
                    // A fault with this exact error code and a non-empty fault string marks the
                    // list deleted in the calendar store.
                    if (serverResult.call.soapFault != null && org.apache.commons.lang3.StringUtils.isEmpty(serverResult.call.soapFault.faultString) == false && org.apache.commons.lang3.StringUtils.equalsIgnoreCase(serverResult.call.soapFault.errorCode, "0x82000006")) {
                        calendarStore.setListDeleted(siteId, listId, 1);
                    }
                    AppLog.error(site.id, listId, 200, _SyncedCalendarItem.id, String.format("*** Error retrieving server events items for calendar = %s: %s ***", _SyncedCalendarItem.name, serverResult.call));
                }

                /** Process pagination, deltatoken, hasmorepages */
                boolean hasMorePages = false;
                // The failure flag reflects the latest page, so a later successful page resets an
                // earlier failure within the same run.
                if (serverResult.call.isSuccess()) {
                    calendarStore.setLastSyncFailed(calendarItemId, siteId, listId, 0);
                } else {
                    calendarStore.setLastSyncFailed(calendarItemId, siteId, listId, 1);
                }
                // The position is saved even after a failed request, which assumes changes is
                // present on failure as well.
                collectionPosition = serverResult.changes.syncToken; // save token
                calendarStore.updateCollectionPosition(_SyncedCalendarItem.id, collectionPosition);
                // A collection position or a full page of 10 means more pages follow
                if (org.apache.commons.lang3.StringUtils.isEmpty(collectionPosition) == false || serverResult.changes.events.size() == 10) {
                    hasMorePages = true;
                }
                // The delta token is stored and also set on the in-memory item, so the next page
                // request in this run already sends it.
                String deltaToken = serverResult.changes.nextSyncToken;

                if (!org.apache.commons.lang3.StringUtils.isEmpty(deltaToken)) {
                    calendarStore.updateSyncToken(calendarItemId, siteId, listId, deltaToken);
                    _SyncedCalendarItem.currentSyncToken = deltaToken;
                }
                // The client push happens once, after the server pages end, so local edits are
                // compared against fresh server data first.
                if (hasMorePages == false) {
					/* Server sync done, now do client sync */
                    int nNew = 0;
                    int nDeleted = 0;
                    int nUpdated = 0;
                    // The dirty rows are counted by kind only for the log line below; the batch
                    // loop classifies them again.
                    List<CalendarEvent> clientItems = getDirtyEvents(calendarId);
                    for (CalendarEvent clientEventItem : clientItems) {
                        if (clientEventItem.deleted) {
                            nDeleted++;
                        } else if (clientEventItem.serverEventId == 0) {
                            nNew++;
                        } else {
                            nUpdated++;
                        }
                    }
                    AppLog.info(site.id, listId, 200, _SyncedCalendarItem.id, String.format("Start client sync for calendar: %s. Found: new = %d, updated = %d, deleted = %d", _SyncedCalendarItem.name, nNew, nUpdated, nDeleted));

                    if (clientItems.size() > 0) {
						/********* Client Batch Operation */
                        List<EventUpdate> updateItems = new ArrayList<EventUpdate>();
                        // Items skipped with continue are never sent and keep DIRTY set, so they
                        // are picked up again on the next run.
                        for (CalendarEvent clientEventItem : clientItems) {
                            EventUpdate updateItem = new EventUpdate();
                            HashMap<String, String> properties = new HashMap<String, String>();

                            // A row with ORIGINAL_ID is an edited or cancelled occurrence of a
                            // local series. It is sent with the master's server id and the UID of
                            // the original event, which must exist locally.
                            if (!org.apache.commons.lang3.StringUtils.isEmpty(clientEventItem.originalId)) {
                                CalendarEvent originalClientEventItem = getEventById(calendarId, Integer.parseInt(clientEventItem.originalId));
                                if (originalClientEventItem == null) {
                                    AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, "originalClientEventItem is null");
                                    continue;
                                }
                                properties.put("MasterSeriesItemID", String.valueOf(clientEventItem.originalSyncId));
                                properties.put("UID", originalClientEventItem.serverUid);
                                // Cancelled occurrences go up as type 3 and all other changed
                                // occurrences as type 4, matching how upsertServerEvent reads them
                                // back.
                                if (clientEventItem.eventStatus == CalendarContract.Events.STATUS_CANCELED) {
                                    properties.put("EventType", "3");
                                } else {
                                    properties.put("EventType", "4");
                                }
                                properties.put("fRecurrence", "1");
                                properties.put("fAllDayEvent", clientEventItem.allDay ? "1" : "0");
                                String startDateString = FileUtils.formatDate(new Date(clientEventItem.startTime));

                                // Without a last date at or after the start, the occurrence has no
                                // end to send, so it is skipped and stays dirty.
                                if (clientEventItem.lastTimeMillis <= 0 || clientEventItem.lastTimeMillis < clientEventItem.startTime) {
                                    AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, "No last date ... recurrence with no end is not supported: " + _SyncedCalendarItem);
                                    continue;
                                }

                                // Both dates are cut to whole minutes, while RecurrenceID keeps
                                // the exact original instance time.
                                String endDateString = toUtcMinute(FileUtils.formatDate(new Date(clientEventItem.lastTimeMillis)));
                                String recurringEventDateString = toUtcMinute(startDateString);
                                properties.put("EndDate", endDateString);
                                properties.put("EventDate", recurringEventDateString);

                                String recurrenceIdString = FileUtils.formatDate(new Date(clientEventItem.originalInstanceTime));
                                properties.put("RecurrenceID", recurrenceIdString);
                                if (clientEventItem.eventStatus == CalendarContract.Events.STATUS_CANCELED) {
                                    // A cancelled occurrence is sent with "Deleted: " before its
                                    // title, so the server entry shows it was removed on the
                                    // device.
                                    properties.put("Title", "Deleted: " + clientEventItem.title);
                                } else {
                                    properties.put("Title", clientEventItem.title);
                                }
                            } else if (!org.apache.commons.lang3.StringUtils.isEmpty(clientEventItem.rRule)) {
								/*** Recurrence ***/
                                RecurrenceRule recurrenceRule = new RecurrenceRule(clientEventItem);
                                String recurrenceDataString = recurrenceRule.toXml();
                                if (recurrenceDataString == null) {
                                    AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, "Error: converting device rrule to Sharepoint recurrenceDaa XML. clientEventItem = " + clientEventItem);
                                    continue;
                                }
                                properties.put("RecurrenceData", recurrenceDataString);
                                properties.put("Title", clientEventItem.title);
                                String startDateString = toUtcMinute(FileUtils.formatDate(new Date(clientEventItem.startTime)));

                                String endDateString = "";
                                // With no usable last date, the series is sent to end ten years
                                // after its start plus one duration. For example, a 09:00 start
                                // with P1800S ends ten years later at 09:30. A zero or unreadable
                                // duration counts as one hour.
                                if (clientEventItem.lastTimeMillis <= 0 || clientEventItem.lastTimeMillis < clientEventItem.startTime) {
                                    // No end date: end ten years after the start
                                    DateTime endDate = new DateTime(clientEventItem.startTime);
                                    int seconds = parseDurationSeconds(clientEventItem.duration);
                                    if (seconds == 0) {
                                        seconds = 3600;
                                    }
                                    endDateString = FileUtils.formatDate(endDate.plusYears(10).plusSeconds(seconds).toDate());
                                } else {
									/*** Move the end date when UNTIL falls before the start time of day ***/
                                    if (recurrenceRule.rules.get("UNTIL") != null) {
                                        String until = recurrenceRule.rules.get("UNTIL");
                                        Date untilDate = FileUtils.parseDate(recurrenceRule.rules.get("UNTIL"));
                                        LocalDateTime untilLocalDateTime = new LocalDateTime(untilDate.getTime());
                                        LocalDateTime startLocalDateTime = new LocalDateTime(clientEventItem.startTime);
                                        LocalDateTime untilNormalized = untilLocalDateTime.withTime(startLocalDateTime.getHourOfDay(), startLocalDateTime.getMinuteOfHour(), startLocalDateTime.getSecondOfMinute(), 0);
                                        if (untilLocalDateTime.isBefore(untilNormalized)) {
                                            LocalDateTime endDate = untilNormalized.plusSeconds(parseDurationSeconds(clientEventItem.duration)).minusDays(1);
                                            clientEventItem.lastTimeMillis = endDate.toDateTime().getMillis();
                                            // The XML is rebuilt after lastTimeMillis changes,
                                            // replacing the value put above.
                                            properties.put("RecurrenceData", recurrenceRule.toXml());
                                        }
                                    }

                                    endDateString = FileUtils.formatDate(new Date(clientEventItem.lastTimeMillis));
                                }
                                properties.put("EndDate", toUtcMinute(endDateString));
                                properties.put("EventDate", startDateString);
                                properties.put("fRecurrence", "1");
                                properties.put("EventType", "1");
                                properties.put("fAllDayEvent", clientEventItem.allDay ? "1" : "0");
                                // Each new series is given a fresh braced UUID, and a series that
                                // already has a UID keeps it. A new value is stored locally in
                                // SYNC_DATA3 after a successful send.
                                updateItem.uid = org.apache.commons.lang3.StringUtils.isEmpty(clientEventItem.serverUid) ? "{" + UUID.randomUUID().toString() + "}" : clientEventItem.serverUid;
                                // The same UID is stored in updateItem so a new series can record
                                // it locally once the server accepts it.
                                properties.put("UID", updateItem.uid);
                            } else if (!clientEventItem.deleted) {
								/*** Single Event ***/
                                properties.put("Title", clientEventItem.title);
                                long start = clientEventItem.startTime;
                                long end = 0;
                                // All-day events are sent with an end one hour after the start,
                                // whatever DTEND holds; for example, a start at midnight gives an
                                // end at 01:00.
                                if (clientEventItem.allDay) {
                                    properties.put("fAllDayEvent", "1");
                                    end = start + (60 * 60 * 1000); // 1 hour
                                } else {
                                    properties.put("fAllDayEvent", "0");
                                    end = clientEventItem.endTime;
                                }
                                String startString = FileUtils.formatDate(new Date(start));
                                String endString = FileUtils.formatDate(new Date(end));
                                properties.put("EventDate", startString);
                                properties.put("EndDate", endString);
                            }

                            // Line breaks become HTML breaks, so "a\r\nb" is sent as "a<br/>b".
                            // Only the in-memory copy changes, not the provider row.
                            if (!org.apache.commons.lang3.StringUtils.isEmpty(clientEventItem.description)) {
								/* Convert LINEFEED and CRLF to HTML breaks */
                                clientEventItem.description = clientEventItem.description.replaceAll("(\r\n|\n)", "<br/>");
                                properties.put("Description", clientEventItem.description);
                            }
                            if (!org.apache.commons.lang3.StringUtils.isEmpty(clientEventItem.eventLocation)) {
                                properties.put("Location", clientEventItem.eventLocation);
                            }

                            // updateType is 1 for deletions, 0 for rows without a server id (new),
                            // and 2 for updates. Results are later matched to these items by
                            // position.
                            updateItem.calendarId = calendarId;
                            updateItem.clientEventId = clientEventItem.clientEventId;
                            updateItem.properties = properties;
                            // A new event sends "0" here, since a missing or unparsable SYNC_DATA1
                            // was read as 0.
                            updateItem.serverEventItemId = Integer.toString(clientEventItem.serverEventId);
                            if (clientEventItem.deleted) {
                                updateItem.updateType = 1;
                            } else if (clientEventItem.serverEventId == 0) {
                                updateItem.updateType = 0;
                            } else {
                                updateItem.updateType = 2;
                            }

                            updateItems.add(updateItem);
                        }

                        if (updateItems.size() > 0) {

                            // All collected changes go in one request. A failed call marks the
                            // sync failed and breaks out of the loop, which ends the run with
                            // every row still dirty.
                            CalendarResult updateResults = SpWebServiceUtil.updateCalendarEvents(site, site.url, listId, updateItems);
                            if (updateResults.call.isSuccess() == false) {
                                calendarStore.setLastSyncFailed(calendarItemId, siteId, listId, 1);
                                AppLog.error(site.id, listId, 200, _SyncedCalendarItem.id, String.format("Error updating server. _SyncedCalenderItem = %s: %s", _SyncedCalendarItem, updateResults.call));
                                break;
                            }
                            calendarStore.setLastSyncFailed(calendarItemId, siteId, listId, 0);

                            List<ItemStatus> itemStatuses = updateResults.contacts;
                            int nResults = itemStatuses.size();
                            // Statuses are paired with items by index, so a count mismatch stops
                            // the write-back entirely rather than risk writing results to the
                            // wrong rows.
                            if (nResults != updateItems.size()) {
                                AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, String.format("Error: Number of results does not match. nResults = %d, nUpdatedItems = %d", nResults, updateItems.size()));
                                break;
                            }
                            int nUpdatedItem = 0;
                            for (EventUpdate updateItem : updateItems) {
                                ItemStatus itemStatus = itemStatuses.get(nUpdatedItem);
                                final int calendarIdU = updateItem.calendarId;
                                final int currentClientEventId = updateItem.clientEventId;

                                int errorCode = 0;
                                try {
                                    // The status code is read as hex after its first two
                                    // characters, so "0x00000000" gives 0 and "0x0000002A" gives
                                    // 42. An unreadable code counts as -1 and marks the sync
                                    // failed.
                                    errorCode = Integer.parseInt(itemStatus.errorCode.substring(2), 16);
                                } catch (Exception ex) {
                                    calendarStore.setLastSyncFailed(calendarItemId, _SyncedCalendarItem.siteId, _SyncedCalendarItem.listId, 1);
                                    errorCode = -1;
                                    AppLog.error(_SyncedCalendarItem.siteId, _SyncedCalendarItem.listId, 200, _SyncedCalendarItem.id, "Error: " + ex.getMessage());
                                    ex.printStackTrace();
                                }
                                // A rejected item keeps DIRTY set, so it is sent again on the next
                                // run.
                                if (errorCode != 0) {
                                    AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, String.format("Error: updating calendar = %s, client event = %d, errorCode = %s", _SyncedCalendarItem.name, updateItem.clientEventId, itemStatus.errorCode));
                                } else {
                                    String serverEventItemId = itemStatuses.get(nUpdatedItem).itemId;
                                    String serverModifiedTime = itemStatuses.get(nUpdatedItem).modified;

                                    // Deletions get no write-back; only inserts and updates need a
                                    // server id and modified time stored locally.
                                    if (updateItem.updateType != 1) {
                                        // Without both the server id and the modified time, the
                                        // row is left dirty rather than half-updated.
                                        if (org.apache.commons.lang3.StringUtils.isEmpty(serverEventItemId) || org.apache.commons.lang3.StringUtils.isEmpty(serverModifiedTime)) {
                                            AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, String.format("Error: updating calendar = %s, client event = %d, ows_ID = %s, ows_ModifiedTime = %s ", _SyncedCalendarItem.name, updateItem.clientEventId, serverEventItemId, serverModifiedTime));
                                        } else {
                                            ContentResolver cr = MyApp.getAppContext().getContentResolver();
                                            ContentValues values = new ContentValues();
                                            values.put(CalendarContract.Events.DIRTY, 0);
                                            // Only new events receive the server id in _SYNC_ID
                                            // and SYNC_DATA1 and their UID in SYNC_DATA3, linking
                                            // them for later server passes.
                                            if (updateItem.updateType == 0 && !org.apache.commons.lang3.StringUtils.isEmpty(serverEventItemId)) {
                                                values.put(CalendarContract.Events._SYNC_ID, serverEventItemId);
                                                values.put(CalendarContract.Events.SYNC_DATA1, serverEventItemId);
                                                values.put(CalendarContract.Events.SYNC_DATA3, updateItem.uid);
                                            }
                                            // The server's modified time goes into SYNC_DATA6, the
                                            // same column upsertServerEvent fills, so the next
                                            // server pass can compare against it.
                                            values.put(CalendarContract.Events.SYNC_DATA6, serverModifiedTime);

                                            // Rows are matched here by local _ID, because a new
                                            // event had no server id until this write.
                                            cr.update(buildSyncAdapterUri(CalendarContract.Events.CONTENT_URI, _SyncedCalendarItem.name, "com.evravex.spconnect.calendar"), values, String.format("%s = ? AND %s = ?", CalendarContract.Events.CALENDAR_ID, CalendarContract.Events._ID), new String[]{String.valueOf(calendarIdU), String.valueOf(currentClientEventId)});
                                        }
                                    }
                                }
                                nUpdatedItem++;
                            }

                        }
                    }
                    // After the client pass the loop always ends, whether or not anything was
                    // sent.
                    break;
                }
                // else if hasMorePages is true - keep looping
            } /** Infinite Loop with conditional exit based on hasMorePages */

        } catch (Exception ex) {
            // Any other exception ends the run and is recorded as a failed sync for this calendar.
            calendarStore.setLastSyncFailed(calendarItemId, _SyncedCalendarItem.siteId, _SyncedCalendarItem.listId, 1);
            AppLog.error(_SyncedCalendarItem.siteId, _SyncedCalendarItem.listId, 200, _SyncedCalendarItem.id, "Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Adds one alert reminder with the calendar's configured lead time; a negative setting means
     * no reminder. It is called only after inserting a new non-exception event, so updates never
     * add another one.
     */
    private void insertReminder(ContentResolver cr, long eventId) {
        if(_SyncedCalendarItem.reminderMinutes >= 0) {
            Uri remindersUri = buildSyncAdapterUri(CalendarContract.Reminders.CONTENT_URI, _SyncedCalendarItem.name, "com.evravex.spconnect.calendar");
            ContentValues reminderValues = new ContentValues();
            reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            reminderValues.put(CalendarContract.Reminders.MINUTES, _SyncedCalendarItem.reminderMinutes);
            cr.insert(remindersUri, reminderValues);
        }
    }

    /**
     * Deletes every local row in the calendar whose SYNC_DATA1 equals the server id and returns
     * how many were removed. A zero calendar id or a SecurityException gives 0. With
     * isAllMustExist true, finding no row is not logged as an error.
     */
    private int deleteEvent(int siteId, String listId, int calendarId, long id, boolean isAllMustExist) {
        int result = 0;
        if (calendarId == 0) {
            return result;
        }
        try {
            ContentResolver cr = MyApp.getAppContext().getContentResolver();
            result = cr.delete(buildSyncAdapterUri(CalendarContract.Events.CONTENT_URI, _SyncedCalendarItem.name, "com.evravex.spconnect.calendar"), String.format("%s = ? AND %s = ?", CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.SYNC_DATA1), new String[]{String.valueOf(calendarId), String.valueOf(id)});
            if (result == 0) {
                if (!isAllMustExist) {
                    AppLog.error(siteId, listId, 200, _SyncedCalendarItem.id, String.format("*** Error: Failed to delete eventId = %d ***", id));
                }
            } else {
                AppLog.info(siteId, listId, 200, _SyncedCalendarItem.id, String.format("Deleted eventId = %d", id));
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();

        }
        return result;
    }

    /**
     * Finds this calendar's periodic sync by its three extras and compares its period in seconds
     * with the item's interval for now in minutes, e.g. 15 minutes against 900 seconds. On a
     * mismatch, addPeriodicSync with the same extras replaces the period. If no periodic sync
     * matches, none is added.
     */
    private void updatePeriodicSyncInterval(int siteId, String listId, int calendarItemId, Account account) {
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY);
        for (PeriodicSync sync : syncs) {
            Bundle bundle = sync.extras;
            if (bundle != null) {
                int siteId2 = bundle.getInt("site_id");
                String listId2 = sync.extras.getString("list_id");
                int calendarItemId2 = sync.extras.getInt("synced_calendar_item_id");

                if (siteId2 == siteId && org.apache.commons.lang3.StringUtils.equals(listId2, listId) == true && calendarItemId2 == calendarItemId) {
                    long existingInterval = sync.period;
                    LocalDateTime now = new LocalDateTime();
                    int intervalMinutes = _SyncedCalendarItem.syncIntervalAt(now);
                    long intervalSeconds = intervalMinutes * 60;

                    if (existingInterval != intervalSeconds) {
                        Bundle extras = new Bundle();
                        extras.putInt("site_id", siteId);
                        extras.putString("list_id", listId);
                        extras.putInt("synced_calendar_item_id", calendarItemId);
                        AppLog.info(siteId, listId, 200, _SyncedCalendarItem.id, String.format("*** Update periodic syncInterval: %s mins ***", intervalMinutes));
                        ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, extras, intervalSeconds);
                    }
                }
            }
        }
    }

    /**
     * Get list of DIRTY events for this calendar
     * @param calendarId - Android calendar id
     */
    private List<CalendarEvent> getDirtyEvents(int calendarId) {
        // Returns an empty list rather than null when there is no calendar, so callers can loop
        // without a check.
        List<CalendarEvent> items = new ArrayList<CalendarEvent>();
        if (calendarId == 0) {
            return items;
        }

        Cursor cursor = null;
        Uri uri;
        try {
            uri = buildSyncAdapterUri(CalendarContract.Events.CONTENT_URI, _SyncedCalendarItem.name, "com.evravex.spconnect.calendar");
            // The projection order must match the index reads below; adding or moving a column
            // means updating every getX(i++) after it. Because the sync-adapter URI is used, rows
            // the user deleted still appear, with DELETED set.
            cursor = MyApp.getAppContext().getContentResolver().query(
                    uri,
                    new String[]{CalendarContract.Events.TITLE,
                            CalendarContract.Events.DESCRIPTION,
                            CalendarContract.Events.DTSTART,
                            CalendarContract.Events.DTEND,
                            CalendarContract.Events.LAST_DATE,
                            CalendarContract.Events.EVENT_LOCATION,
                            CalendarContract.Events._ID,
                            CalendarContract.Events.ALL_DAY,
                            CalendarContract.Events.RRULE,
                            CalendarContract.Events.DURATION,
                            CalendarContract.Events.DELETED,
                            CalendarContract.Events.DIRTY,
                            CalendarContract.Events.SYNC_DATA1,
                            CalendarContract.Events.SYNC_DATA6,
                            CalendarContract.Events.ORIGINAL_ID,
                            CalendarContract.Events.ORIGINAL_SYNC_ID,
                            CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                            CalendarContract.Events.SYNC_DATA3,
                            CalendarContract.Events.STATUS,},
                    String.format("%s = ? AND dirty = 1", CalendarContract.Events.CALENDAR_ID),
                    new String[]{String.valueOf(calendarId)},
                    null);
            if (cursor.moveToFirst()) {
                do {
                    int i = 0;
                    String title = cursor.getString(i++);
                    String description = cursor.getString(i++);
                    long startTime = cursor.getLong(i++);
                    LocalDateTime ldt = new LocalDateTime(startTime, DateTimeZone.UTC);
                    long endTime = cursor.getLong(i++);
                    long lastTimeMillis = cursor.getLong(i++);
                    String eventLocation = cursor.getString(i++);
                    int clientEventId = cursor.getInt(i++);
                    int allDay = cursor.getInt(i++);
                    String rRule = cursor.getString(i++);
                    String duration = cursor.getString(i++);
                    int deleted = cursor.getInt(i++);
                    int dirty = cursor.getInt(i++);
                    String serverEventIdString = cursor.getString(i++);
                    String serverModifiedTime = cursor.getString(i++);
                    String originalId = cursor.getString(i++);
                    String originalSyncId = cursor.getString(i++);
                    long originalInstanceTime = cursor.getLong(i++);
                    String uid = cursor.getString(i++);
                    int eventStatus = cursor.getInt(i++);
                    // A missing or non-numeric SYNC_DATA1 leaves 0, which the client pass treats
                    // as a new event to insert on the server.
                    int serverEventId = 0;
                    try {
                        serverEventId = Integer.parseInt(serverEventIdString);
                    } catch (Exception ex) {

                    }
                    LocalDateTime dt = new LocalDateTime(endTime, DateTimeZone.UTC);
                    DateTimeFormatter fmt = DateTimeFormat.shortDateTime();
                    CalendarEvent clientEventItem = new CalendarEvent(clientEventId, title, description, startTime, endTime, lastTimeMillis, eventLocation, allDay != 0, rRule, duration, deleted != 0, dirty != 0, serverEventId, serverModifiedTime, originalId, originalSyncId, originalInstanceTime, uid, eventStatus);
                    items.add(clientEventItem);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Get one local event by ID
     * @param calendarId - Android calendar id
     * @param eventId - Android event ID
     */
    private CalendarEvent getEventById(int calendarId, int eventId) {
        // Returns null when there is no calendar or no row with this local id; the caller then
        // skips the exception it was resolving.
        if (calendarId == 0) {
            return null;
        }

        CalendarEvent clientEventItem = null;

        Cursor cursor = null;
        Uri uri;
        try {
            uri = buildSyncAdapterUri(CalendarContract.Events.CONTENT_URI, _SyncedCalendarItem.name, "com.evravex.spconnect.calendar");
            // Same projection and read order as getDirtyEvents, but limited to one row by local
            // _ID and without the dirty filter.
            cursor = MyApp.getAppContext().getContentResolver().query(
                    uri,
                    new String[]{CalendarContract.Events.TITLE,
                            CalendarContract.Events.DESCRIPTION,
                            CalendarContract.Events.DTSTART,
                            CalendarContract.Events.DTEND,
                            CalendarContract.Events.LAST_DATE,
                            CalendarContract.Events.EVENT_LOCATION,
                            CalendarContract.Events._ID,
                            CalendarContract.Events.ALL_DAY,
                            CalendarContract.Events.RRULE,
                            CalendarContract.Events.DURATION,
                            CalendarContract.Events.DELETED,
                            CalendarContract.Events.DIRTY,
                            CalendarContract.Events.SYNC_DATA1,
                            CalendarContract.Events.SYNC_DATA6,
                            CalendarContract.Events.ORIGINAL_ID,
                            CalendarContract.Events.ORIGINAL_SYNC_ID,
                            CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                            CalendarContract.Events.SYNC_DATA3,
                            CalendarContract.Events.STATUS,},
                    String.format("%s = ? AND _id = ?", CalendarContract.Events.CALENDAR_ID),
                    new String[]{String.valueOf(calendarId), String.valueOf(eventId)},
                    null);
            if (cursor.moveToFirst()) {
                int i = 0;
                String title = cursor.getString(i++);
                String description = cursor.getString(i++);
                long startTime = cursor.getLong(i++);
                LocalDateTime ldt = new LocalDateTime(startTime, DateTimeZone.UTC);
                long endTime = cursor.getLong(i++);
                long lastTimeMillis = cursor.getLong(i++);
                String eventLocation = cursor.getString(i++);
                int clientEventId = cursor.getInt(i++);
                int allDay = cursor.getInt(i++);
                String rRule = cursor.getString(i++);
                String duration = cursor.getString(i++);
                int deleted = cursor.getInt(i++);
                int dirty = cursor.getInt(i++);
                String serverEventIdString = cursor.getString(i++);
                String serverModifiedTime = cursor.getString(i++);
                String originalId = cursor.getString(i++);
                String originalSyncId = cursor.getString(i++);
                long originalInstanceTime = cursor.getLong(i++);
                String uid = cursor.getString(i++);
                int eventStatus = cursor.getInt(i++);
                // As in getDirtyEvents, an unreadable server id becomes 0.
                int serverEventId = 0;
                try {
                    serverEventId = Integer.parseInt(serverEventIdString);
                } catch (Exception ex) {

                }
                LocalDateTime dt = new LocalDateTime(endTime, DateTimeZone.UTC);
                DateTimeFormatter fmt = DateTimeFormat.shortDateTime();
                clientEventItem = new CalendarEvent(clientEventId, title, description, startTime, endTime, lastTimeMillis, eventLocation, allDay != 0, rRule, duration, deleted != 0, dirty != 0, serverEventId, serverModifiedTime, originalId, originalSyncId, originalInstanceTime, uid, eventStatus);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return clientEventItem;
    }

    /**
     * Finds the local event carrying this server id in SYNC_DATA1, or null. It queries the plain
     * events URI, not the sync-adapter one, and a SecurityException when calendar access is denied
     * also yields null. The parameter is overwritten with the id read back from the row.
     */
    public static CalendarEvent getEventBySyncId(Context context, int calendarId, int serverEventId) {
        CalendarEvent clientEventItem = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events.TITLE,
                            CalendarContract.Events.DESCRIPTION,
                            CalendarContract.Events.DTSTART,
                            CalendarContract.Events.DTEND,
                            CalendarContract.Events.LAST_DATE,
                            CalendarContract.Events.EVENT_LOCATION,
                            CalendarContract.Events._ID,
                            CalendarContract.Events.ALL_DAY,
                            CalendarContract.Events.RRULE,
                            CalendarContract.Events.DURATION,
                            CalendarContract.Events.DELETED,
                            CalendarContract.Events.DIRTY,
                            CalendarContract.Events.SYNC_DATA1,
                            CalendarContract.Events.SYNC_DATA6,
                            CalendarContract.Events.ORIGINAL_ID,
                            CalendarContract.Events.ORIGINAL_SYNC_ID,
                            CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                            CalendarContract.Events.SYNC_DATA3,
                            CalendarContract.Events.STATUS,},
                    "calendar_id = ? AND sync_data1 = ?",
                    new String[]{String.valueOf(calendarId), String.valueOf(serverEventId)},
                    null);
            if (cursor.moveToFirst()) {
                int i = 0;
                String title = cursor.getString(i++);
                String description = cursor.getString(i++);
                long startTime = cursor.getLong(i++);
                LocalDateTime ldt = new LocalDateTime(startTime, DateTimeZone.UTC);
                long endTime = cursor.getLong(i++);
                long lastTimeMillis = cursor.getLong(i++);
                String eventLocation = cursor.getString(i++);
                int clientEventId = cursor.getInt(i++);
                boolean allDay = cursor.getInt(i++) != 0;
                String rRule = cursor.getString(i++);
                String duration = cursor.getString(i++);
                boolean deleted = cursor.getInt(i++) != 0;
                boolean dirty = cursor.getInt(i++) != 0;
                String serverEventIdString = cursor.getString(i++);
                String serverModifiedTime = cursor.getString(i++);
                String originalId = cursor.getString(i++);
                String originalSyncId = cursor.getString(i++);
                long originalInstanceTime = cursor.getLong(i++);
                String uid = cursor.getString(i++);
                int eventStatus = cursor.getInt(i++);
                serverEventId = 0;
                // Only a non-empty id is parsed; a null or empty SYNC_DATA1 leaves serverEventId
                // at 0.
                if (!org.apache.commons.lang3.StringUtils.isEmpty(serverEventIdString)) {
                    try {
                        serverEventId = Integer.parseInt(serverEventIdString);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
                clientEventItem = new CalendarEvent(clientEventId, title, description, startTime, endTime, lastTimeMillis, eventLocation, allDay, rRule, duration, deleted, dirty, serverEventId, serverModifiedTime, originalId, originalSyncId, originalInstanceTime, uid, eventStatus);
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {

                cursor.close();
            }
        }
        return clientEventItem;
    }

    /**
     * Turns a single-unit duration into seconds by dropping the first and last characters and
     * scaling by the last one. For example, "P3600S" gives 3600 and "P2D" gives 172800. Text that
     * is not a plain number, such as the "T1" left from "PT1H", reads as 0 through
     * NumberUtils.toInt, as do empty input and unknown units.
     */
    private int parseDurationSeconds(String duration) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(duration)) {
            return 0;
        }
        String time = org.apache.commons.lang3.StringUtils.substring(duration, 1, org.apache.commons.lang3.StringUtils.length(duration) - 1);

        if (duration.endsWith("S")) {
            return org.apache.commons.lang3.math.NumberUtils.toInt(time);
        } else if (duration.endsWith("M")) {
            return org.apache.commons.lang3.math.NumberUtils.toInt(time) * 60;
        } else if (duration.endsWith("H")) {
            return org.apache.commons.lang3.math.NumberUtils.toInt(time) * 60 * 60;
        } else if (duration.endsWith("D")) {
            return org.apache.commons.lang3.math.NumberUtils.toInt(time) * 60 * 60 * 24;
        } else if (duration.endsWith("W")) {
            return org.apache.commons.lang3.math.NumberUtils.toInt(time) * 60 * 60 * 24 * 7;
        } else {
            return 0;
        }
    }

    /**
     * Adds the caller-is-sync-adapter flag plus the account name and type, which the provider
     * needs before it accepts writes to sync columns and leaves the dirty flag alone. Every caller
     * here passes the calendar's name and the same fixed account type.
     */
    public Uri buildSyncAdapterUri(Uri uri, String accountName, String accountType) {

        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
    }
}
