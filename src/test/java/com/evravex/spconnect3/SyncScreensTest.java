/*
 * Drives the app's sync screens end to end under Robolectric, from a fresh MainActivity whose only
 * site points at a local server that SpStubServer starts for each test. Each test follows the
 * user's path: the sites tab's last row opens SyncFragment, a menu row opens the calendar,
 * contacts or videos screen, and dialogs are then found by fragment tag and driven by button
 * label. The helpers re-read the shown child fragment on every call, so they always act on
 * whatever screen the last click produced. Purchases are made by adding them to an Unpaid billing
 * service and rerunning MyApp.loadSubscriptions().
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.evravex.spconnect3.calendar.CalendarCategoryStore;
import com.evravex.spconnect3.calendar.SyncedCalendarFragment;
import com.evravex.spconnect3.calendar.SyncedCalendarStore;
import com.evravex.spconnect3.contacts.ContactsSyncManagementFragment;
import com.evravex.spconnect3.contacts.SyncedContactsStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import devicestubs.CalendarProviderStandIn;
import devicestubs.ContactsProviderStandIn;
import stubserver.SpStubServer;

/** The sync screens as the app reaches them: the sites tab's last row, the sync menu, then each screen. */
@RunWith(AppTestRunner.class)
public class SyncScreensTest {
    /**
     * Account types of the synced calendar and contacts accounts, used both to look accounts up in
     * AccountManager and to build the Account keys for sync status.
     */
    private static final String CALENDAR = "com.evravex.spconnect.calendar", CONTACTS = "com.evravex.spconnect.contacts";
    private SpStubServer server;
    private MainActivity activity;
    /**
     * The billing service handed to MyApp; tests add purchases to it, and those only take effect
     * once loadSubscriptions() is called again.
     */
    private IInAppBillingService.Unpaid store;

    @Before
    public void setUp() throws Exception {
        // A new server for every test, stopped in tearDown.
        server = SpStubServer.start();
        // Registers providers under the calendar and contacts authorities, so the app's reads and
        // writes and the tests' own queries reach a provider inside the test environment.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Granted up front so the app's permission checks pass without a runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Removes every saved site left by an earlier test, with its synced calendars and
        // contacts, so each test starts from the one "Demo" site; the synced items go first
        // because they are removed by the site's id.
        for (SiteConnection old : SiteDatabase.getInstance().getSites(-1)) {
            SyncedCalendarFragment.deleteCalendars(old.id);
            ContactsSyncManagementFragment.deleteSyncedItem(old.id);
            SiteDatabase.getInstance().deleteSite(old.id);
        }
        SiteDatabase.getInstance().saveSite(new SiteConnection(server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1));
        // the store's service as bound (the app's own binding finds none): it answers unpaid
        idle();
        // The service is installed and subscriptions are loaded before the activity is built, so
        // the screens see this subscription state from the start.
        store = new IInAppBillingService.Unpaid();
        MyApp.billingService = store;
        MyApp.loadSubscriptions();
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // the work those steps post.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the billing service and reloads, so purchases made in one test do not carry into
        // the next.
        MyApp.billingService = null;
        MyApp.loadSubscriptions();
    }

    private static void idle() {
        // Advances the main looper's clock by 200 ms, running posted tasks and any delayed tasks
        // that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with a 20 ms real sleep and a looper idle between tries: the sleep
        // gives background threads time, and the idle runs the main-thread work they post.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Evaluates the condition once more and names the shown screen in the failure message.
        assertTrue("timed out on " + shown(), condition.call());
    }

    /** The screen the sites tab shows. */
    private Fragment shown() {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 0 finds the sites tab.
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        // The tab's child fragment in the container is the current screen; it changes after
        // navigation, so callers never cache it.
        return tab.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ListView list() {
        View list = shown().getView().findViewById(android.R.id.list);
        // List screens keep their list under android.R.id.list and the other screens under
        // R.id.listView, so the first is tried and the second is the fallback.
        return (ListView) (list != null ? list : shown().getView().findViewById(R.id.listView));
    }

    private void click(int position) {
        ListView list = list();
        // Builds a new row view from the adapter instead of a laid-out child, so any position can
        // be clicked; the position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private Switch toggle(int position) {
        // Unlike click, this reads a laid-out child, so the row must be among the list's current
        // children.
        return (Switch) list().getChildAt(position).findViewById(R.id.switchEnable);
    }

    /**
     * Each row's text is built from a new adapter view, so off-screen rows are included.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        String texts = "";
        // Depth-first over visible groups only: a hidden group contributes nothing, while a
        // TextView returns its text whatever its visibility.
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // Joins non-empty texts with "|": a row holding "Automatic sync" and "Sync is enabled"
            // yields "Automatic sync|Sync is enabled", and an empty text adds no separator.
            texts += texts.isEmpty() || text.isEmpty() ? text : "|" + text;
        }
        return texts;
    }

    /**
     * Collects the view and every descendant of the type in depth-first order; callers index into
     * the result, so get(2) is the third match in that order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    private static void press(Dialog dialog, String label) {
        // Every button with that label is clicked; if none matches, nothing happens and the test
        // goes on.
        for (Button b : find(dialog.getWindow().getDecorView(), Button.class))
            if (b.getText().toString().equals(label))
                b.performClick();
        idle();
    }

    private String message() throws Exception {
        // Text of the whole dialog shown under tag "5", once that dialog fragment exists.
        return texts(dialog("5").getWindow().getDecorView());
    }

    /** The subscription period choice, once the store's prices are in. */
    private AlertDialog choice() throws Exception {
        // Waits until the newest dialog is an AlertDialog that is also showing, since an older
        // dialog or one not yet shown may be the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog fragment the shown screen has under tag, once it is there. */
    private Dialog dialog(String tag) throws Exception {
        waitFor(() -> shown().getFragmentManager().findFragmentByTag(tag) != null);
        // The tag is looked up in the shown screen's fragment manager, so the dialog must belong
        // to the current screen.
        return ((DialogFragment) shown().getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Sites tab, last row ("data sync"), then a row of the sync menu. */
    private void openSyncMenu(int row) throws Exception {
        // The last row of the sites list opens the sync menu, whatever the number of sites.
        click(list().getAdapter().getCount() - 1);
        assertTrue(shown().toString(), shown() instanceof SyncFragment);
        // Rows 0, 1 and 2 of this menu open the calendar, contacts and videos screens.
        assertEquals(Arrays.asList("Calendar sync", "Contacts sync", "Videos"), rows(list()));
        click(row);
        // The opened screen gets its adapter only once its loading finishes.
        waitFor(() -> list().getAdapter() != null);
    }

    /** Back to the list; the log its options menu shows. */
    private String log() {
        // Goes back to the sites list, opens its log from the options menu and returns the log
        // dialog's rows as one string.
        activity.onBackPressed();
        idle();
        shadowOf(activity).clickMenuItem(R.id.show_log);
        idle();
        return rows((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).toString();
    }

    private static boolean hasAccount(String type) {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(type).length > 0;
    }

    private static int syncRequests(Account account, String authority) {
        // The shadow resolver counts requestSync calls for each account and authority.
        return ShadowContentResolver.getStatus(account, authority).syncRequests;
    }

    @Test
    public void theSyncMenuListsTheHelpVideos() throws Exception {
        openSyncMenu(2);
        // The videos screen opens on the calendar's getting-started video and lists four rows in
        // all.
        assertTrue(shown() instanceof SyncVideosFragment && rows(list()).get(0).equals("Calendar sync: getting started"));
        assertEquals(4, list().getAdapter().getCount());
    }

    @Test
    public void unpaidTheCalendarListOffersTheSubscriptionWhichTheStoreDoesNotSell() throws Exception {
        openSyncMenu(0);
        // Unpaid, the list starts with a header and the subscription offer, then each site name
        // followed by its calendar lists.
        assertEquals(Arrays.asList("Calendar Sync", "Subscribe to Calendar Sync. Try for 30 days free.", "Demo", "Calendar"), rows(list()));

        click(1);
        AlertDialog choice = choice();
        assertEquals("[Monthly - , Annually - ]", rows(choice.getListView()).toString());
        // OK with the default period leads to the billing error message, and the offer row stays.
        press(choice, "OK");
        assertTrue(message().contains("Could not connect to the store billing service."));
        assertEquals("Subscribe to Calendar Sync. Try for 30 days free.", rows(list()).get(1));
    }

    /** Subscribed, the server calendar synced with its events coloured by category, "Meeting" in the third colour. */
    private SyncedCalendarStore.SyncedCalendar createColouredCalendar() throws Exception {
        // The purchase is added and loaded before the menu opens, so the list starts at the site
        // row with no offer.
        store.addPurchase("subs", "calendar_sync_yearly");
        MyApp.loadSubscriptions();
        openSyncMenu(0);
        assertEquals(Arrays.asList("Demo", "Calendar"), rows(list()));
        click(1);
        assertEquals(Arrays.asList("Calendar sync", "Open the server calendar"), rows(list()));

        // Turning on the list's first row opens the create dialog under the tag "dialog".
        toggle(0).setChecked(true);
        Dialog create = dialog("dialog");
        // events coloured by their category: "Meeting" gets the third colour
        ((android.widget.Spinner) create.findViewById(R.id.spnCategoryFields)).setSelection(1);
        idle();
        // Choosing a category field opens the colours dialog under its own tag.
        Dialog colours = dialog("Event Colors_dialog");
        ListView items = (ListView) colours.findViewById(R.id.listViewCategoryItems);
        assertEquals("[Meeting, Work hours, Business, Holiday, Birthday]", rows(items).toString());
        // Item 0 is "Meeting"; swatch index 2 in find order gives the stored colour 2 checked
        // later as {Meeting=2}.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();
        find(dialog("color_picker").getWindow().getDecorView(), com.android.colorpicker.ColorPickerSwatch.class).get(2).performClick();
        idle();
        press(colours, "OK");
        press(create, "Save");
        // The list grows to six rows once the calendar exists, adding its settings rows.
        waitFor(() -> list().getAdapter().getCount() == 6);
        // The store holds only this calendar, since setUp removed earlier ones.
        return SyncedCalendarStore.getInstance().getAll().get(0);
    }

    @Test
    public void withTheSubscriptionACalendarIsCreatedToggledSyncedAndDeleted() throws Exception {
        SyncedCalendarStore.SyncedCalendar synced = createColouredCalendar();
        Account account = new Account(synced.name, CALENDAR);
        // The provider's calendar row for calendarId carries the server list's title "Calendar" as
        // its account name.
        Cursor c = activity.getContentResolver().query(Calendars.CONTENT_URI, new String[]{Calendars.ACCOUNT_NAME}, "_id = " + synced.calendarId, null, null);
        assertTrue(c.moveToNext() && c.getString(0).equals("Calendar") && hasAccount(CALENDAR));
        assertEquals("{Meeting=2}", CalendarCategoryStore.getInstance().getCategoryColors(synced.calendarId).toString());
        // Creating the calendar makes exactly one sync request.
        assertEquals(1, syncRequests(account, "com.android.calendar"));
        assertEquals("Automatic sync|Sync is enabled", rows(list()).get(2));

        // Row 2 controls automatic sync for the account, and its text follows the switch.
        toggle(2).setChecked(false);
        assertFalse(ContentResolver.getSyncAutomatically(account, "com.android.calendar"));
        assertEquals("Automatic sync|Sync is disabled", rows(list()).get(2));

        // Row 3 starts a manual sync, raising the request count from 1 to 2.
        click(3);
        assertEquals("Calendar sync triggered.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, syncRequests(account, "com.android.calendar"));

        // Turning row 0 off asks for confirmation in dialog "3"; Delete removes both the account
        // and the store entry, and the list falls back to two rows.
        toggle(0).setChecked(false);
        press(dialog("3"), "Delete");
        assertTrue(!hasAccount(CALENDAR) && SyncedCalendarStore.getInstance().getAll().isEmpty());
        waitFor(() -> list().getAdapter().getCount() == 2);

        String log = log();
        assertTrue(log, log.contains("Created Android with calendarId = " + synced.calendarId) && log.contains("No longer syncing"));
    }

    @Test
    public void aSyncedCalendarsSettingsKeepItsCategoryFieldAndColoursAndTakeAChangedColour() throws Exception {
        SyncedCalendarStore.SyncedCalendar synced = createColouredCalendar();
        // Row 5 opens the calendar's settings; saving them unchanged requests a second sync and
        // keeps the field "Category" and the Meeting colour.
        click(5);
        press(dialog("dialog"), "Save");
        Account account = new Account(synced.name, CALENDAR);
        waitFor(() -> syncRequests(account, "com.android.calendar") == 2);
        assertEquals("Category", SyncedCalendarStore.getInstance().getById(synced.id).categoryField);
        assertEquals("{Meeting=2}", CalendarCategoryStore.getInstance().getCategoryColors(synced.calendarId).toString());

        // a changed colour is kept
        click(5);
        Dialog settings = dialog("dialog");
        ((android.widget.Spinner) settings.findViewById(R.id.spnCategoryFields)).setSelection(1);
        idle();
        ListView items = (ListView) dialog("Event Colors_dialog").findViewById(R.id.listViewCategoryItems);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();
        // Swatch index 4 this time, so after the third sync request the stored colour reads
        // {Meeting=4}.
        find(dialog("color_picker").getWindow().getDecorView(), com.android.colorpicker.ColorPickerSwatch.class).get(4).performClick();
        idle();
        press(dialog("Event Colors_dialog"), "OK");
        press(settings, "Save");
        waitFor(() -> syncRequests(account, "com.android.calendar") == 3);
        assertEquals("{Meeting=4}", CalendarCategoryStore.getInstance().getCategoryColors(synced.calendarId).toString());
    }

    @Test
    public void withTheSubscriptionAContactsListIsSyncedToAnAccountAndUnsynced() throws Exception {
        // With a contacts subscription the contacts list shows no offer rows, only the site and
        // its "Contacts" list.
        store.addPurchase("subs", "contacts_sync_monthly");
        MyApp.loadSubscriptions();
        openSyncMenu(1);
        assertEquals(Arrays.asList("Demo", "Contacts"), rows(list()));
        click(1);
        assertEquals(Arrays.asList("Contacts sync", "Open the server contacts list"), rows(list()));

        toggle(0).setChecked(true);
        // Saving keeps the default name, so the account is named "Contacts" after the list and is
        // asked to sync once.
        press(dialog("dialog"), "Save");
        waitFor(() -> list().getAdapter().getCount() == 6);
        assertTrue(hasAccount(CONTACTS));
        assertEquals("Contacts", SyncedContactsStore.getInstance().getAllContacts().get(0).name);
        assertEquals(1, syncRequests(new Account("Contacts", CONTACTS), ContactsContract.AUTHORITY));

        toggle(0).setChecked(false);
        // For contacts, the confirmation in dialog "3" is answered with "Yes".
        press(dialog("3"), "Yes");
        assertTrue(!hasAccount(CONTACTS) && SyncedContactsStore.getInstance().getAllContacts().isEmpty());
        waitFor(() -> list().getAdapter().getCount() == 2);
        String log = log();
        assertTrue(log, log.contains("Created local contacts = Contacts") && log.contains("No longer syncing"));
    }

    @Test
    public void theContactsListShowsWithNoProgressDialogLeft() throws Exception {
        openSyncMenu(1);
        // No fragment under tag "1" may be left on the screen once the lists have loaded.
        assertEquals(null, shown().getFragmentManager().findFragmentByTag("1"));
        // nor once back from a list's page
        click(3);
        activity.onBackPressed();
        idle();
        // Row 3 here is the Demo site's "Contacts" list, opened and left again before the check is
        // repeated.
        assertEquals(null, shown().getFragmentManager().findFragmentByTag("1"));
    }

    @Test
    public void theCalendarListLeftWhileItsSitesLoadStartsNoMoreAndTheContactsListOpens() throws Exception {
        // A second site, so the sites load in more than one step.
        SiteDatabase.getInstance().saveSite(new SiteConnection(server.siteUrl(), "alice", "DEMO", "alice-pass", "Team", 1));
        click(list().getAdapter().getCount() - 1);
        // left at once, before the first site's lists arrive
        list().performItemClick(null, 0, 0);
        activity.onBackPressed();
        idle();
        click(1);
        waitFor(() -> list().getAdapter() != null);
        // The contacts screen then lists both sites with their lists in order.
        assertEquals(Arrays.asList("Contacts Sync", "Subscribe to Contacts Sync. Try for 30 days free.", "Demo", "Contacts", "Team", "Contacts"), rows(list()));
    }

    @Test
    public void theCalendarListsRefreshShowsASiteAddedSinceItOpened() throws Exception {
        openSyncMenu(0);
        SiteDatabase.getInstance().saveSite(new SiteConnection(server.siteUrl(), "alice", "DEMO", "alice-pass", "Team", 1));
        // The refresh item is sent straight to the shown fragment, and the wait lasts until the
        // new site appears.
        shown().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
        waitFor(() -> rows(list()).contains("Team"));
        assertEquals(Arrays.asList("Calendar Sync", "Subscribe to Calendar Sync. Try for 30 days free.", "Demo", "Calendar", "Team", "Calendar"), rows(list()));
    }

    @Test
    public void theContactsSubscriptionDoesNotPayForACalendarWhoseSettingsPageAsksForItsOwn() throws Exception {
        // Only a contacts subscription is held, so the calendar list still offers its own
        // subscription.
        store.addPurchase("subs", "contacts_sync_yearly_2");
        MyApp.loadSubscriptions();
        openSyncMenu(0);
        assertEquals("Subscribe to Calendar Sync. Try for 30 days free.", rows(list()).get(1));
        click(3);
        toggle(0).setChecked(true);
        // Turning on row 0 of the "Calendar" list's page asks to subscribe in dialog "37"; the
        // purchase then fails, so no account or store entry is made and the switch goes back off
        // with two rows left.
        press(dialog("37"), "Subscribe");
        press(choice(), "OK");
        assertTrue(message().contains("Could not connect to the store billing service."));
        assertTrue(!hasAccount(CALENDAR) && SyncedCalendarStore.getInstance().getAll().isEmpty());
        assertTrue(!toggle(0).isChecked() && list().getAdapter().getCount() == 2);
    }

    @Test
    public void aNameAnotherAccountHoldsIsRefusedAndTheDialogStays() throws Exception {
        store.addPurchase("subs", "contacts_sync_monthly");
        MyApp.loadSubscriptions();
        // An account already holds the default name "Contacts", so the first save is refused while
        // the create dialog stays open; a new title lets the second save through.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account("Contacts", CONTACTS), null, null);
        openSyncMenu(1);
        click(1);
        toggle(0).setChecked(true);
        Dialog create = dialog("dialog");
        press(create, "Save");
        assertTrue(message().contains("Contacts account name exists."));
        assertTrue(create.isShowing());
        ((TextView) create.findViewById(R.id.txtContactsTitle)).setText("Team contacts");
        press(create, "Save");
        waitFor(() -> list().getAdapter().getCount() == 6);
        assertEquals("Team contacts", SyncedContactsStore.getInstance().getAllContacts().get(0).name);
    }

    @Test
    public void theCalendarListTellsWhichSitesItCannotReadAndAFailedPurchase() throws Exception {
        // Sites whose rows must show why their lists cannot be read: one with an empty password,
        // one saved with 4 as its last argument.
        SiteDatabase.getInstance().saveSite(new SiteConnection(server.siteUrl(), "bob", "DEMO", "", "No password", 1));
        SiteDatabase.getInstance().saveSite(new SiteConnection(server.siteUrl(), "carol", "DEMO", "carol-pass", "Web sign-in", 4));
        // With no billing service at all, choosing the offer leads straight to the billing error
        // message.
        MyApp.billingService = null;
        openSyncMenu(0);
        String rows = rows(list()).toString();
        assertTrue(rows, rows.contains("No password, Site password is required.") && rows.contains("Web sign-in, Office 365 Web authentication is not supported.")
                && rows.contains("Demo, Calendar"));

        click(1);
        assertTrue(message().contains("Could not connect to the store billing service."));
        // the store's answer to a purchase that did not go through
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("inapp_purchase_calendar").putExtra("request_code", 27)
                .putExtra("result_code", Activity.RESULT_CANCELED).putExtra("billing_response_data", new Intent()));
        idle();
        assertTrue(message().contains("Error while making in-app purchase."));
    }
}
