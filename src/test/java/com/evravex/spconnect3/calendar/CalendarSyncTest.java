/*
 * Drives calendar sync end to end against SpStubServer and the provider registered under the
 * "com.android.calendar" authority in setUp. Most tests first set the billing state with subscribe
 * or an empty IInAppBillingService.Unpaid store. They then call pick to run CalendarSyncTask,
 * which saves a SyncedCalendar, and sync to run CalendarSyncAdapter with the extras of the
 * account's periodic sync. Results are read back with events, or from the server through
 * SpWebServiceUtil. pick must come before sync, because sync reads the periodic sync left by the
 * task, while the last two tests check RecurrenceRule and ServerRecurrenceRule alone.
 */
package com.evravex.spconnect3.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Events;

import com.android.vending.billing.IInAppBillingService;
import com.evravex.spconnect3.AppTestRunner;
import com.evravex.spconnect3.ListInfo;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.SiteDatabase;
import com.evravex.spconnect3.SpWebServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import devicestubs.CalendarProviderStandIn;
import stubserver.SpStubServer;

@RunWith(AppTestRunner.class)
public class CalendarSyncTest {
    /**
     * Account type used for the synced calendar's account in sync and providerChanged; it must
     * match the type the app registers, or the periodic sync and the sync status lookups find
     * nothing.
     */
    private static final String TYPE = "com.evravex.spconnect.calendar";

    private SpStubServer server;
    private SiteConnection site;
    private ListInfo calendar;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so an edit made on the server in one test is
        // not seen by the next.
        server = SpStubServer.start();
        // Registering this authority sends the Events.CONTENT_URI queries and updates below to
        // CalendarProviderStandIn.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        site = new SiteConnection(server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
        SiteDatabase.getInstance().saveSite(site);
        // Element 1 of the returned array is the list of ListInfo; the loop keeps the last entry
        // titled "Calendar", and if there is none, calendar stays null and pick fails with a
        // NullPointerException.
        for (Object o : (List<?>) SpWebServiceUtil.getListCollection(site, site.url)[1]) {
            if (((ListInfo) o).title.equals("Calendar"))
                calendar = (ListInfo) o;
        }
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the billing service and reloads, so a subscription bought in one test does not
        // carry into the next.
        MyApp.billingService = null;
        MyApp.loadSubscriptions();
    }

    /** The settings dialog's save for the picked calendar: the device calendar and its account. */
    private SyncedCalendarStore.SyncedCalendar pick(String name) {
        // Builds the task with name as the device calendar's name and runs it on the test thread;
        // status 0 is asserted before calendarId is used to fetch the saved entry.
        CalendarSyncTask task = new CalendarSyncTask(0, site, calendar.rootFolder, calendar.templateId, name, 0, 9 * 60, 17 * 60,
                5, 60, true, -1, null, new HashMap<String, Integer>(), null, -1);
        task.run();
        assertEquals(0, task.status);
        return SyncedCalendarStore.getInstance().getById(task.calendarId);
    }

    /** What the sync manager does: the adapter runs with the extras of the sync the app set up. */
    private static void sync(SyncedCalendarStore.SyncedCalendar synced) {
        Account account = new Account(synced.name, TYPE);
        // Uses the extras of the account's first periodic sync, as the sync manager would; get(0)
        // throws if the task registered none.
        Bundle extras = ContentResolver.getPeriodicSyncs(account, "com.android.calendar").get(0).extras;
        Context context = RuntimeEnvironment.getApplication();
        new CalendarSyncAdapter(context, true).onPerformSync(account, extras, "com.android.calendar", null, new SyncResult());
    }

    static void subscribe(String sku) {
        IInAppBillingService.Unpaid store = new IInAppBillingService.Unpaid();
        store.addPurchase("subs", sku);
        MyApp.billingService = store;
        MyApp.loadSubscriptions();
    }

    /** Title -> event row of the device calendar. */
    private Map<String, ContentValues> events(int calendarId) {
        Map<String, ContentValues> rows = new HashMap<String, ContentValues>();
        Cursor c = resolver.query(Events.CONTENT_URI, new String[]{Events._ID, Events.TITLE, Events.RRULE, Events.DURATION,
                Events.DTSTART, Events.ORIGINAL_ID, Events.STATUS, Events.DIRTY}, "calendar_id = ?", new String[]{String.valueOf(calendarId)}, null);
        while (c.moveToNext()) {
            ContentValues row = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, row);
            // Keyed by title (column 1), so a later row with the same title replaces an earlier
            // one; the tests rely on distinct titles.
            rows.put(c.getString(1), row);
        }
        c.close();
        return rows;
    }

    @Test
    public void aPickedServerCalendarWithItsRecurringSeriesAppearsInTheDeviceCalendar() {
        subscribe("calendar_sync_monthly");
        SyncedCalendarStore.SyncedCalendar synced = pick("Team calendar");

        sync(synced);

        Map<String, ContentValues> rows = events(synced.calendarId);
        // The message prints every title found, so a failure shows what did arrive.
        assertTrue(rows.keySet().toString(), rows.keySet().containsAll(java.util.Arrays.asList("Kick-off", "Company holiday",
                "Weekly sync", "Weekly sync (moved)", "Training week")));
        ContentValues series = rows.get("Weekly sync");
        assertTrue(series.getAsString(Events.RRULE), series.getAsString(Events.RRULE).contains("FREQ=WEEKLY"));
        assertTrue(series.getAsString(Events.RRULE), series.getAsString(Events.RRULE).contains("MO,WE"));
        // P1800S is 1800 seconds, a 30-minute duration in RFC 5545 form.
        assertEquals("P1800S", series.getAsString(Events.DURATION));
        // the moved occurrence and the cancelled one belong to the series
        assertEquals(series.getAsLong(Events._ID), rows.get("Weekly sync (moved)").getAsLong(Events.ORIGINAL_ID));
        assertEquals(series.getAsLong(Events._ID), rows.get("Deleted: Weekly sync").getAsLong(Events.ORIGINAL_ID));
        // The cancelled occurrence is kept as a row of the series with STATUS_CANCELED rather than
        // being removed.
        assertEquals(Events.STATUS_CANCELED, (int) rows.get("Deleted: Weekly sync").getAsInteger(Events.STATUS));
        assertEquals(0, SyncedCalendarStore.getInstance().getById(synced.id).lastSyncFailed);
    }

    /** Another user's edit on the server: UpdateListItems for one field of item id. */
    public static void editOnServer(String siteUrl, String list, int id, String field, String value) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(siteUrl + "/_vti_bin/lists.asmx").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        http.setRequestProperty("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems");
        // field and value go into the XML unescaped, so they must hold no markup characters;
        // Cmd='Update' with the ID field changes one existing item.
        String body = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><UpdateListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'>"
                + "<listName>" + list + "</listName><updates><Batch><Method ID='1' Cmd='Update'><Field Name='ID'>" + id + "</Field><Field Name='" + field + "'>"
                + value + "</Field></Method></Batch></updates></UpdateListItems></soap:Body></soap:Envelope>";
        http.getOutputStream().write(body.getBytes("UTF-8"));
        // getResponseCode sends the request and waits for the reply; any status other than 200
        // fails the calling test.
        assertEquals(200, http.getResponseCode());
        http.getInputStream().close();
    }

    @Test
    public void aServerChangeAndADeviceChangeMeetOnTheNextSync() throws Exception {
        subscribe("calendar_sync_yearly");
        SyncedCalendarStore.SyncedCalendar synced = pick("Team calendar");
        sync(synced);
        // The row id is taken before the rename, because events is keyed by title and the old
        // title will be gone.
        long kickOff = events(synced.calendarId).get("Kick-off").getAsLong(Events._ID);

        ContentValues title = new ContentValues();
        title.put(Events.TITLE, "Kick-off meeting");
        // The device title changes while the server changes item 2, so the next sync has to carry
        // one change in each direction.
        resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, kickOff), title, null, null);
        editOnServer(site.url, calendar.rootFolder, 2, "Title", "Company holiday (office closed)");

        sync(synced);

        Map<String, ContentValues> rows = events(synced.calendarId);
        assertTrue(rows.keySet().toString(), rows.containsKey("Company holiday (office closed)"));
        // DIRTY 0 after the second sync shows the device edit was taken up by the sync rather than
        // left pending.
        assertEquals(0, (int) rows.get("Kick-off meeting").getAsInteger(Events.DIRTY));
        List<String> onServer = new ArrayList<String>();
        // Reads the list's events back from the server to check that the device's new title
        // reached it.
        for (ServerCalendarEvent e : SpWebServiceUtil.getCalendarChanges(site, calendar.rootFolder, 106, site.url, null, 100, null, null, null, null).changes.events)
            onServer.add(e.title);
        assertTrue(onServer.toString(), onServer.contains("Kick-off meeting"));
    }

    /** The calendar provider's change broadcast; returns the syncs requested for the account so far. */
    private static int providerChanged(SyncedCalendarStore.SyncedCalendar synced) {
        Context context = RuntimeEnvironment.getApplication();
        new CalendarChangedReceiver().onReceive(context, new Intent(Intent.ACTION_PROVIDER_CHANGED));
        // The count is the cumulative number of sync requests that ShadowContentResolver recorded
        // for this account and authority during the test.
        return ShadowContentResolver.getStatus(new Account(synced.name, TYPE), "com.android.calendar", true).syncRequests;
    }

    @Test
    public void withoutTheCalendarSubscriptionTheSyncIsRefusedAndMarkedFailed() {
        SyncedCalendarStore.SyncedCalendar synced = pick("Team calendar");
        // An Unpaid store with no purchases means no subscription of any kind.
        IInAppBillingService.Unpaid store = new IInAppBillingService.Unpaid();
        MyApp.billingService = store;
        MyApp.loadSubscriptions();
        sync(synced);
        // The refused sync brings nothing from the server and sets lastSyncFailed to 1.
        assertTrue(events(synced.calendarId).isEmpty());
        assertEquals(1, SyncedCalendarStore.getInstance().getById(synced.id).lastSyncFailed);
        // a new event on the device starts no sync either
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, synced.calendarId);
        event.put(Events.TITLE, "Dentist");
        event.put(Events.DTSTART, 1767261600000L);
        event.put(Events.DTEND, 1767265200000L);
        resolver.insert(Events.CONTENT_URI, event);
        // The receiver requests no sync while the calendar subscription is missing, so the count
        // stays 0.
        assertEquals(0, providerChanged(synced));

        // the contacts subscription doesn't pay for calendar sync; the calendar one does
        store.addPurchase("subs", "contacts_sync_yearly_2");
        MyApp.loadSubscriptions();
        sync(synced);
        // Only the row inserted above is present, so the contacts purchase still keeps the
        // server's events out.
        assertEquals(1, events(synced.calendarId).size());
        store.addPurchase("subs", "calendar_sync_monthly");
        MyApp.loadSubscriptions();
        // With the calendar purchase loaded, the same broadcast now requests one sync.
        assertEquals(1, providerChanged(synced));
        sync(synced);
        assertEquals(0, SyncedCalendarStore.getInstance().getById(synced.id).lastSyncFailed);
        assertTrue(events(synced.calendarId).containsKey("Kick-off"));
    }

    @Test
    public void aSeriesEditedOnTheDeviceKeepsItsUidOnTheServer() throws Exception {
        subscribe("calendar_sync_yearly");
        SyncedCalendarStore.SyncedCalendar synced = pick("Team calendar");
        sync(synced);
        ContentValues title = new ContentValues();
        title.put(Events.TITLE, "Weekly sync (Room 3)");
        // Renames the series' own row, not one of its occurrences.
        resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, events(synced.calendarId).get("Weekly sync").getAsLong(Events._ID)), title, null, null);

        sync(synced);

        List<String> uids = new ArrayList<String>();
        for (ServerCalendarEvent e : SpWebServiceUtil.getCalendarChanges(site, calendar.rootFolder, 106, site.url, null, 100, null, null, null, null).changes.events)
            if (e.title.equals("Weekly sync (Room 3)"))
                uids.add(e.uid);
        // Exactly one server event has the new title, and its uid must equal the literal, so the
        // edit is expected to update the series item rather than add a new one.
        assertEquals("[{9d0c7d55-6a0e-4f43-9f1a-7c2b1e6f4d31}]", uids.toString());
    }

    @Test
    public void aDeviceSeriesOnTheLastFridayOfTheMonthIsSentAsLast() {
        // BYDAY=-1FR in an RRULE means the last Friday of the month; a negative ordinal counts
        // from the end, as in RFC 5545.
        CalendarEvent event = new CalendarEvent(1, "Review", null, 1738332000000L, 0, 0, null, false, "FREQ=MONTHLY;BYDAY=-1FR",
                "P3600S", false, true, 0, null, null, null, 0, null, 0);
        String xml = new RecurrenceRule(event).toXml();
        // The -1 ordinal must come out as weekdayOfMonth='last' together with fr='TRUE'.
        assertTrue(xml, xml != null && xml.contains("<monthlyByDay weekdayOfMonth='last' fr='TRUE' "));
    }

    @Test
    public void aServerWeeklyRuleWithNoDayStillGivesAStart() throws Exception {
        ServerRecurrenceRule rule = new ServerRecurrenceRule();
        // A weekly rule that has no weekday attributes at all.
        rule.parseXml("<recurrence><rule><repeat><weekly weekFrequency=\"1\" /></repeat><repeatForever>FALSE</repeatForever></rule></recurrence>");
        // nextDate runs on its own thread so that a call that never returns cannot hang the test;
        // the daemon flag lets the JVM exit even then.
        Thread next = new Thread(() -> rule.nextDate(new org.joda.time.LocalDateTime(2025, 1, 6, 9, 0), false));
        next.setDaemon(true);
        next.start();
        // Waits at most 5000 ms; if the thread is still alive after that, nextDate is taken never
        // to return.
        next.join(5000);
        assertTrue("nextDate never returns", !next.isAlive());
    }
}
