package com.evravex.spconnect3;

import static com.evravex.spconnect3.SiteListFragmentTest.contextAction;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.SpStubServer;

/** Site contents (jobs C): the sections, refresh, hide/show, opening a list, search and its actions. */
@RunWith(AppTestRunner.class)
public class SiteContentsFragmentTest {

    private SpStubServer server;
    private MainActivity activity;
    private Fragment tab;

    @Before
    public void setUp() throws Exception {
        server = SpStubServer.start();
        SiteListFragmentTest.clearSites();
        SiteDatabase.getInstance().saveSite(new SiteConnection(server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the site in the sites tab: its contents, once loaded. */
    private SiteContentsFragment open() throws Exception {
        ((ListView) shown(tab).getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        return loaded();
    }

    private SiteContentsFragment loaded() throws Exception {
        waitUntil(() -> shown(tab) instanceof SiteContentsFragment && ((SiteContentsFragment) shown(tab)).currentTask == null);
        return (SiteContentsFragment) shown(tab);
    }

    private void back() {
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
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            texts(rows.getAdapter().getView(i, null, rows), out);
        return out.toString();
    }

    /** The row showing the list or subsite with this title. */
    private static int position(SiteContentsFragment f, String title) {
        Adapter a = rows(f).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof ListInfo && ((ListInfo) o).title.equals(title) || o instanceof SubWeb && ((SubWeb) o).title.equals(title))
                return i;
        }
        throw new AssertionError(title);
    }

    private Fragment tap(SiteContentsFragment f, String title) {
        rows(f).performItemClick(null, position(f, title), 0);
        idle();
        return shown(tab);
    }

    @Test
    public void showsTheSectionsOpensEachKindAndTheVersion() throws Exception {
        SiteContentsFragment contents = open();
        String shown = shownText(contents);
        for (String s : new String[] { "Sites", "Team Site", "Libraries", "Documents", "Pictures", "Lists", "Issues", "(5)", "Calendar", "Contacts" })
            assertTrue(shown, shown.contains(s));

        // each screen is left once it has loaded
        DocLibFragment lib = (DocLibFragment) tap(contents, "Documents");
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
        SiteContentsFragment team = loaded();
        assertEquals(server.siteUrl() + "/team", team.spSite.url);
        assertTrue(shownText(team).contains("Documents"));
        back();

        contents.onOptionsItemSelected(new RoboMenuItem(R.id.version));
        idle();
        assertTrue(dialogText(), dialogText().contains("15.0.0.4569") && dialogText().contains("1.15"));
    }

    @Test
    public void aCalendarLeftBeforeItsEventsArriveIsNotCalledBackAndTheNextListOpens() throws Exception {
        SiteContentsFragment contents = open();
        rows(contents).performItemClick(null, position(contents, "Calendar"), 0);
        CalendarFragment calendar = (CalendarFragment) shown(tab);
        back();
        DocumentFragment list = (DocumentFragment) tap(contents, "Issues");
        waitUntil(() -> list.currentTask == null && calendar.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(5, list.listItems.items.size());
    }

    @Test
    public void contentsComeFromTheCacheUntilRefreshed() throws Exception {
        SiteContentsFragment contents = open();
        ListInfo issues = (ListInfo) rows(contents).getAdapter().getItem(position(contents, "Issues"));
        SpWebServiceUtil.deleteListItem(contents.site, issues.rootFolder, server.siteUrl(), null, "1");
        back();
        contents = open();
        assertTrue(shownText(contents).contains("(5)"));

        contents.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        contents = loaded();
        assertTrue(shownText(contents).contains("(4)"));

        // the server gone: the refresh tells so
        server.stop();
        contents.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        loaded();
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.error_retrieving_site_contents)));
    }

    @Test
    public void hidesListsAndSubsitesAndShowsThemAgain() throws Exception {
        final SiteContentsFragment contents = open();
        contextAction(rows(contents), position(contents, "Issues"), activity.getString(R.string.hide));
        contextAction(rows(contents), position(contents, "Team Site"), activity.getString(R.string.hide));
        String shown = shownText(contents);
        assertFalse(shown, shown.contains("Issues") || shown.contains("Team Site"));
        // kept for the next visit
        back();
        assertFalse(shownText(open()).contains("Issues"));

        final SiteContentsFragment again = (SiteContentsFragment) shown(tab);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.show_hidden));
        idle();
        ChoiceDialogFragment2 choose = (ChoiceDialogFragment2) again.getFragmentManager().findFragmentByTag("27");
        for (int i = 0; i < choose.choices.size(); i++)
            choose.listView.setItemChecked(i, choose.choices.get(i).label.equals("Issues"));
        ((AlertDialog) choose.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shown = shownText(again);
        assertTrue(shown, shown.contains("Issues") && !shown.contains("Team Site"));
    }

    private SiteContentsFragment search(final SiteContentsFragment contents, String query) throws Exception {
        new SearchQueryListener3(contents, new RoboMenuItem()).onQueryTextSubmit(query);
        waitUntil(() -> contents.currentTask == null);
        assertEquals(1, ((ViewSwitcher) contents.getView().findViewById(R.id.ViewSwitcher1)).getDisplayedChild());
        return contents;
    }

    @Test
    public void searchesTheSiteByRestAndBySoapAndActsOnAResult() throws Exception {
        SiteContentsFragment contents = search(open(), "quarter");
        String shown = texts(contents.getView().findViewById(R.id.list2), new ArrayList<String>()).toString();
        assertEquals(shown, 2, contents.searchResults.size());
        assertTrue(shown, shown.contains("Q1%20Report.txt") && !shown.contains("Welcome"));

        // an older server (the stand-in answers in the form of version 12-13) is searched through the search web service
        SiteDatabase.getInstance().setSharePointVersion(12, contents.site.id);
        search(contents, "welcome");
        assertEquals(1, contents.searchResults.size());
        assertEquals("Welcome.txt", contents.searchResults.get(0).fileName);

        // e-mail a link to the hit, then go to its library
        final ListView hits = (ListView) contents.getView().findViewById(R.id.list2);
        contextAction(hits, 0, activity.getString(R.string.email_file_link));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Welcome.txt"));
        contextAction(hits, 0, activity.getString(R.string.go_to_location));
        waitUntil(() -> shown(tab) instanceof DocLibFragment);
        assertEquals("Documents", ((ListInfo) shown(tab).getArguments().getParcelable("SPList")).title);
    }
}
