/*
 * Tests the site contents screen inside MainActivity. Each test stores one site pointing at a new
 * stub server, builds the activity, and reaches the contents by tapping that site in the first
 * pager tab. Helpers read what the rows render, find rows by list or subsite title, and wait for
 * loads through SiteListFragmentTest's shared helpers. Tests cover navigation, caching and
 * refresh, hiding, library export, and site search with its row actions. Files shared in through
 * the content provider declared here are copied into a library folder or attached to a new item.
 */
package com.evravex.spconnect3;

import static com.evravex.spconnect3.SiteListFragmentTest.contextAction;
import static com.evravex.spconnect3.SiteListFragmentTest.dialog;
import static com.evravex.spconnect3.SiteListFragmentTest.dialogText;
import static com.evravex.spconnect3.SiteListFragmentTest.idle;
import static com.evravex.spconnect3.SiteListFragmentTest.shown;
import static com.evravex.spconnect3.SiteListFragmentTest.texts;
import static com.evravex.spconnect3.SiteListFragmentTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.SpStubServer;

/** Site contents (jobs C): the sections, refresh, hide/show, opening a list, search and its actions; files shared into the app reach a library or a list through them. */
@RunWith(AppTestRunner.class)
public class SiteContentsFragmentTest {

    private SpStubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Fragment tab;

    @Before
    public void setUp() throws Exception {
        server = SpStubServer.start();
        // Clearing first leaves the saved site as the only one, so it is row 0 in the sites tab.
        SiteListFragmentTest.clearSites();
        // The site is saved before the activity is built, so the tab lists it on setup.
        SiteDatabase.getInstance().saveSite(new SiteConnection(server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, and position
        // 0 is the sites tab.
        tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the site in the sites tab: its contents, once loaded. */
    private SiteContentsFragment open() throws Exception {
        ((ListView) shown(tab).getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Waits until the tab shows the contents screen and its currentTask is null, meaning no
        // load is still running.
        return loaded();
    }

    private SiteContentsFragment loaded() throws Exception {
        waitUntil(() -> shown(tab) instanceof SiteContentsFragment && ((SiteContentsFragment) shown(tab)).currentTask == null);
        return (SiteContentsFragment) shown(tab);
    }

    private void back() {
        // Back is followed by idle so the previous screen is shown again before the next step.
        activity.onBackPressed();
        idle();
    }

    private static ListView rows(SiteContentsFragment f) {
        return (ListView) f.getView().findViewById(R.id.list1);
    }

    /** The texts of every row of the contents, as the list shows them when scrolled through. */
    private static String shownText(SiteContentsFragment f) {
        ListView rows = rows(f);
        ArrayList<String> out = new ArrayList<String>();
        // Each position gets a new view, with no view to reuse, so rows off screen are counted
        // too; texts() adds each row's strings to out.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            texts(rows.getAdapter().getView(i, null, rows), out);
        return out.toString();
    }

    /** The row showing the list or subsite with this title. */
    private static int position(SiteContentsFragment f, String title) {
        Adapter a = rows(f).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // Lists are ListInfo items and subsites SubWeb items; items of any other type are
            // skipped.
            if (o instanceof ListInfo && ((ListInfo) o).title.equals(title) || o instanceof SubWeb && ((SubWeb) o).title.equals(title))
                return i;
        }
        // No matching row fails the test with the title as its message.
        throw new AssertionError(title);
    }

    private Fragment tap(SiteContentsFragment f, String title) {
        // Returns whatever fragment the tab shows after the tap, for the caller to cast.
        rows(f).performItemClick(null, position(f, title), 0);
        idle();
        return shown(tab);
    }

    @Test
    public void showsTheSectionsOpensEachKindAndTheVersion() throws Exception {
        SiteContentsFragment contents = open();
        String shown = shownText(contents);
        // "(5)" is the count shown for Issues, which the cache test sees drop to "(4)".
        for (String s : new String[] { "Sites", "Team Site", "Libraries", "Documents", "Pictures", "Lists", "Issues", "(5)", "Calendar", "Contacts" })
            assertTrue(shown, shown.contains(s));

        // each screen is left once it has loaded
        DocLibFragment lib = (DocLibFragment) tap(contents, "Documents");
        // Each screen's task is awaited before leaving, so no load runs into the next step.
        waitUntil(() -> lib.asyncTask == null);
        back();
        CalendarFragment calendar = (CalendarFragment) tap(contents, "Calendar");
        assertEquals(3, calendar.getArguments().getInt("CalendarMode"));
        waitUntil(() -> calendar.loadTask == null);
        back();
        DocumentFragment list = (DocumentFragment) tap(contents, "Issues");
        waitUntil(() -> list.currentTask == null);
        back();
        tap(contents, "Team Site");
        // Tapping Team Site opens a nested contents screen for the subsite at siteUrl/team.
        SiteContentsFragment team = loaded();
        assertEquals(server.siteUrl() + "/team", team.spSite.url);
        assertTrue(shownText(team).contains("Documents"));
        back();

        contents.onOptionsItemSelected(new RoboMenuItem(R.id.version));
        idle();
        // The version dialog's text must hold both version strings checked.
        assertTrue(dialogText(), dialogText().contains("15.0.0.4569") && dialogText().contains("1.15"));
    }

    @Test
    public void contentsWhoseLoadWasStoppedWithTheAppAreLoadedOnReturn() throws Exception {
        ((ListView) shown(tab).getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // one main thread task at a time, so the screen is left before its contents arrive
        for (long end = System.currentTimeMillis() + 20000; !(shown(tab) instanceof SiteContentsFragment) && System.currentTimeMillis() < end; )
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
        final SiteContentsFragment contents = (SiteContentsFragment) shown(tab);
        // The load is still running at this point, which is the state the test needs.
        assertTrue(contents.currentTask != null);
        // the app is left and opened again while the contents load
        controller.pause().stop();
        controller.start().resume();
        waitUntil(() -> rows(contents).getAdapter() != null && contents.currentTask == null);
        assertTrue(shownText(contents).contains("Documents"));
        assertEquals(null, contents.getFragmentManager().findFragmentByTag("1"));
    }

    @Test
    public void aCalendarLeftBeforeItsEventsArriveIsNotCalledBackAndTheNextListOpens() throws Exception {
        SiteContentsFragment contents = open();
        // The calendar is tapped without idling and left at once, before its events arrive.
        rows(contents).performItemClick(null, position(contents, "Calendar"), 0);
        CalendarFragment calendar = (CalendarFragment) shown(tab);
        back();
        DocumentFragment list = (DocumentFragment) tap(contents, "Issues");
        // The wait also needs the calendar's task to have finished, so its result arrives after
        // the screen is gone; Issues must still load all 5 items.
        waitUntil(() -> list.currentTask == null && calendar.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(5, list.listItems.items.size());
    }

    @Test
    public void contentsComeFromTheCacheUntilRefreshed() throws Exception {
        SiteContentsFragment contents = open();
        ListInfo issues = (ListInfo) rows(contents).getAdapter().getItem(position(contents, "Issues"));
        // Deleting an issue on the server directly leaves the cached contents as they were:
        // reopening still shows "(5)".
        SpWebServiceUtil.deleteListItem(contents.site, issues.rootFolder, server.siteUrl(), null, "1");
        back();
        contents = open();
        assertTrue(shownText(contents).contains("(5)"));

        // Refresh loads from the server again, so the count becomes "(4)".
        contents.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        contents = loaded();
        assertTrue(shownText(contents).contains("(4)"));

        // the server gone: the refresh tells so
        server.stop();
        // With the server stopped, the refresh ends in an error dialog.
        contents.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        loaded();
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.error_retrieving_site_contents)));
    }

    @Test
    public void hidesListsAndSubsitesAndShowsThemAgain() throws Exception {
        final SiteContentsFragment contents = open();
        // Hiding uses each row's context action, and the positions are looked up again because the
        // rows change.
        contextAction(rows(contents), position(contents, "Issues"), activity.getString(R.string.hide));
        contextAction(rows(contents), position(contents, "Team Site"), activity.getString(R.string.hide));
        String shown = shownText(contents);
        assertFalse(shown, shown.contains("Issues") || shown.contains("Team Site"));
        // kept for the next visit
        back();
        // Hidden rows stay hidden on the next visit.
        assertFalse(shownText(open()).contains("Issues"));

        final SiteContentsFragment again = (SiteContentsFragment) shown(tab);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.show_hidden));
        idle();
        // Show hidden opens choice dialog "27". Only Issues is checked, so after confirming,
        // Issues returns and Team Site stays hidden.
        ChoiceItemsDialogFragment choose = (ChoiceItemsDialogFragment) again.getFragmentManager().findFragmentByTag("27");
        for (int i = 0; i < choose.choices.size(); i++)
            choose.listView.setItemChecked(i, choose.choices.get(i).label.equals("Issues"));
        ((AlertDialog) choose.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shown = shownText(again);
        assertTrue(shown, shown.contains("Issues") && !shown.contains("Team Site"));
    }

    @Test
    public void exportsALibraryOnMobileDataOnceConfirmed() throws Exception {
        DocLibFragmentTest.deviceStorage(activity);
        SiteContentsFragment contents = open();
        contextAction(rows(contents), position(contents, "Documents"), activity.getString(R.string.save_local_store));
        // The export runs only after dialog "38" is confirmed with its positive button.
        dialog(contents, "38").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download screen reports "End Synchronization" when done, and the file then sits
        // under the local store with its library and folder path.
        waitUntil(() -> shown(tab) instanceof DownloadFilesFragment && ((DownloadFilesFragment) shown(tab)).statusMessages != null
                && ((DownloadFilesFragment) shown(tab)).statusMessages.contains("End Synchronization"));
        assertTrue(new File(MyApp.getLocalStoreDir(), "Documents/Reports/Q1 Report.txt").exists());
    }

    private SiteContentsFragment search(final SiteContentsFragment contents, String query) throws Exception {
        // Submits the query the way the search box does, then waits for the search task.
        new SiteSearchQueryListener(contents, new RoboMenuItem()).onQueryTextSubmit(query);
        waitUntil(() -> contents.currentTask == null);
        // Child 1 of the switcher is the results view.
        assertEquals(1, ((ViewSwitcher) contents.getView().findViewById(R.id.ViewSwitcher1)).getDisplayedChild());
        return contents;
    }

    @Test
    public void searchesTheSiteByRestAndBySoapAndActsOnAResult() throws Exception {
        SiteContentsFragment contents = search(open(), "quarter");
        String shown = texts(contents.getView().findViewById(R.id.list2), new ArrayList<String>()).toString();
        assertEquals(shown, 2, contents.searchResults.size());
        // The hits show the URL-encoded name "Q1%20Report.txt", and "Welcome" is not among them.
        assertTrue(shown, shown.contains("Q1%20Report.txt") && !shown.contains("Welcome"));

        // an older server (the stand-in answers in the form of version 12-13) is searched through the search web service
        SiteDatabase.getInstance().setSharePointVersion(12, contents.site.id);
        search(contents, "welcome");
        assertEquals(1, contents.searchResults.size());
        assertEquals("Welcome.txt", contents.searchResults.get(0).fileName);

        // e-mail a link to the hit, then go to its library
        final ListView hits = (ListView) contents.getView().findViewById(R.id.list2);
        // The e-mail action starts another activity whose EXTRA_TEXT holds the file name; the wait
        // polls for that start.
        contextAction(hits, 0, activity.getString(R.string.email_file_link));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Welcome.txt"));
        // Go to location opens the library that holds the hit.
        contextAction(hits, 0, activity.getString(R.string.go_to_location));
        waitUntil(() -> shown(tab) instanceof DocLibFragment);
        assertEquals("Documents", ((ListInfo) shown(tab).getArguments().getParcelable("SPList")).title);
    }

    /** Another app's files, shared as content://shared.files/NAME; they are in its cache folder. */
    public static class SharedFiles extends ContentProvider {
        public boolean onCreate() {
            return true;
        }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { uri.getLastPathSegment() });
            return c;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the file of that name from the test app's cache folder, read only.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) {
            // These methods answer with null or 0; sharing here goes only through query and
            // openFile.
            return null;
        }
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Another app shares these files ("text of NAME" each): the app starts with its intent; the site's contents. */
    private SiteContentsFragment share(String action, String... names) throws Exception {
        // Registers the provider under the authority shared.files so the URIs built below resolve
        // to it.
        Robolectric.setupContentProvider(SharedFiles.class, "shared.files");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String name : names) {
            org.apache.commons.io.FileUtils.writeStringToFile(new File(activity.getCacheDir(), name), "text of " + name, "UTF-8");
            uris.add(Uri.parse("content://shared.files/" + name));
        }
        Intent intent = new Intent(action).setType("text/plain");
        // ACTION_SEND carries one Uri in EXTRA_STREAM and ACTION_SEND_MULTIPLE an ArrayList of
        // them, as the Intent conventions require.
        if (action.equals(Intent.ACTION_SEND))
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Checks that the manifest routes this intent to MainActivity before starting it.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // A new activity is started with the intent, and activity and tab now refer to it rather
        // than the one built in setUp.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        return open();
    }

    /** "Copy Here" in the options of the screen shown. */
    private void copyHere() {
        // Menu item 1 must be titled "Copy Here" before it is clicked.
        assertEquals("Copy Here", shadowOf(activity).getOptionsMenu().findItem(1).getTitle().toString());
        shadowOf(activity).clickMenuItem(1);
    }

    /** Shares the files, then picks the site, "Documents" and its folder "Reports", and copies them there. */
    private String copyIntoReports(String action, String... names) throws Exception {
        DocLibFragment lib = (DocLibFragment) tap(share(action, names), "Documents");
        waitUntil(() -> lib.asyncTask == null);
        int reports = 0;
        // Counts up to the Reports folder by its serverUrl; if no row has that serverUrl, the
        // index runs past the end and the test fails.
        while (!lib.docListState.items.get(reports).serverUrl.equals("Reports"))
            reports++;
        ((ListView) lib.getView().findViewById(R.id.list1)).performItemClick(null, reports, 0);
        // Waits for a new library screen, the folder, to finish loading.
        waitUntil(() -> shown(tab) != lib && ((DocLibFragment) shown(tab)).asyncTask == null);
        copyHere();
        // the app is left once the files are there
        waitUntil(() -> activity.isFinishing());
        // The folder shown is where the files were copied, and its URL is used to fetch them back.
        return ((DocLibFragment) shown(tab)).folderUrl;
    }

    @Test
    public void aSharedFileIsCopiedIntoALibraryFolder() throws Exception {
        String folder = copyIntoReports(Intent.ACTION_SEND, "Minutes.txt");
        // DocLibFragmentTest.get reads the uploaded file back from the server.
        assertEquals("text of Minutes.txt", DocLibFragmentTest.get(folder + "/Minutes.txt"));
        // the copy made to upload it is gone
        assertFalse(new File(MyApp.getTempDir(), "Minutes.txt").exists());
    }

    @Test
    public void twoSharedFilesAreCopiedIntoALibraryFolder() throws Exception {
        String folder = copyIntoReports(Intent.ACTION_SEND_MULTIPLE, "Minutes.txt", "Agenda.txt");
        assertEquals("text of Minutes.txt", DocLibFragmentTest.get(folder + "/Minutes.txt"));
        assertEquals("text of Agenda.txt", DocLibFragmentTest.get(folder + "/Agenda.txt"));
    }

    @Test
    public void aSharedFileIsAttachedToANewListItem() throws Exception {
        DocumentFragment list = (DocumentFragment) tap(share(Intent.ACTION_SEND, "Minutes.txt"), "Issues");
        waitUntil(() -> list.currentTask == null);
        copyHere();
        // The form is ready once its fields are laid out.
        waitUntil(() -> shown(tab) instanceof PropertiesFragment && ((PropertiesFragment) shown(tab)).propertiesLayout.getChildCount() > 0);
        PropertiesFragment form = (PropertiesFragment) shown(tab);
        assertTrue(texts(form.getView().findViewById(R.id.listAttachments), new ArrayList<String>()).contains("Minutes.txt"));
        ViewGroup layout = form.propertiesLayout;
        // The first EditText found is the field given a title.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof EditText) {
                ((EditText) layout.getChildAt(i)).setText("Minutes of the meeting");
                break;
            }
        form.getView().findViewById(R.id.btnSave).performClick();
        waitUntil(() -> activity.isFinishing());
        // The attachment is stored under item 6 of Issues, at Attachments/6/Minutes.txt.
        assertEquals("text of Minutes.txt", DocLibFragmentTest.get(server.siteUrl() + "/Lists/Issues/Attachments/6/Minutes.txt"));
    }
}
