/*
 * Drives the sites tab of MainActivity under Robolectric against a local SpStubServer. Most tests
 * save SiteConnection rows in SiteDatabase, build the activity, then tap rows, fill forms and
 * press dialog buttons. They check what the tab shows and what the database, account manager and
 * calendar store hold afterwards. Work is queued on the main looper, so every step is followed by
 * idle() or by waitUntil() while background loads finish. setUp starts a fresh server and clears
 * all sites before each test, and tearDown stops the server; contextAction is also used by
 * TreeFragmentTest.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evravex.spconnect3.bookmarks.BookmarkNode;
import com.evravex.spconnect3.bookmarks.BookmarkStore;
import com.evravex.spconnect3.calendar.SyncedCalendarStore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SpStubServer;

/** Sites tab (jobs B): the saved sites, the site form, sign-in and connecting to a site. */
@RunWith(AppTestRunner.class)
public class SiteListFragmentTest {

    /**
     * Started anew before each test and stopped after it; its siteUrl() and port() give the
     * addresses that the sites and sign-ins point at.
     */
    private SpStubServer server;
    private MainActivity activity;
    /**
     * Page 0 of the main view pager, found by tag in start(). shown(tab) gives whichever fragment
     * is currently in its container, which changes as a test navigates.
     */
    private Fragment tab;

    @Before
    public void setUp() throws Exception {
        server = SpStubServer.start();
        // Runs before any activity is built, so the list starts empty for this test.
        clearSites();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The database and the sessions outlive a test: no site of another test stays. */
    static void clearSites() {
        // getSites(-1) is evaluated once for the loop, then each returned row is deleted by its
        // id.
        for (SiteConnection s : SiteDatabase.getInstance().getSites(-1))
            SiteDatabase.getInstance().deleteSite(s.id);
        // Only ids 0 to 49 are covered. For each id, the client of a throwaway SiteConnection with
        // that id is removed and its stored site data is deleted.
        for (int id = 0; id < 50; id++) {
            MyApp.removeClient(new SiteConnection(id, "", "", "", "", "", 1));
            DataManager.getInstance().deleteSiteData(id);
        }
    }

    /** Saves the sites, then starts the app: its sites tab. */
    private void start(SiteConnection... sites) {
        for (SiteConnection s : sites)
            SiteDatabase.getInstance().saveSite(s);
        // setup() runs the activity through create, start and resume and makes it visible; the
        // idle() after it lets posted fragment work finish before the page is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // This is the tag format FragmentPagerAdapter gives its pages, android:switcher:<pager
        // id>:<position>, so it finds position 0.
        tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the child fragment in R.id.fragment_container, or null while that container is
     * empty.
     */
    static Fragment shown(Fragment container) {
        return container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Polls the condition, running the main looper and sleeping 20 ms between tries, and fails
     * with "timed out" after 20 s. The last idle() runs whatever the final step posted.
     */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * Walks the tree depth first and appends the text of each TextView whose own visibility is
     * VISIBLE; a parent's visibility is not checked. The list passed in is filled and returned.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static String dialogText() {
        // Gives the texts of the last dialog as a list's toString, so assertion messages show what
        // was on screen.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>()).toString();
    }

    /** Opens the row's menu with its menu button and picks the entry with this label. */
    static void contextAction(ListView list, int position, String label) {
        // setSelection brings the row on screen. ListView holds views only for visible rows, so
        // the child index is the position minus the first visible position.
        list.setSelection(position);
        idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.imgContextMenu).performClick();
        idle();
        // The row's menu is taken to be the latest AlertDialog, and its entries are matched
        // against the label by their toString.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(label)) {
                entries.performItemClick(null, i, 0);
                idle();
                return;
            }
        // When no entry has the label, the test fails with the label as its message.
        throw new AssertionError(label);
    }

    static AlertDialog dialog(Fragment host, String tag) {
        // Looks the DialogFragment up by tag in the host's own fragment manager. An absent tag
        // makes the cast chain throw instead of returning null.
        return (AlertDialog) ((DialogFragment) host.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private ListView rows() {
        return (ListView) shown(tab).getView().findViewById(android.R.id.list);
    }

    private void tap(int position) {
        // performItemClick with a null view reaches the list's item click listener for that
        // position.
        rows().performItemClick(null, position, 0);
        idle();
    }

    /** The site's contents, once shown; then back to the list. */
    private SiteContentsFragment connected() throws Exception {
        // Connecting is done once the contents fragment is shown and its currentTask is null.
        // Every caller connects to the secure site, hence the title check.
        waitUntil(() -> shown(tab) instanceof SiteContentsFragment && ((SiteContentsFragment) shown(tab)).currentTask == null);
        SiteContentsFragment contents = (SiteContentsFragment) shown(tab);
        assertEquals("Secure Site", contents.spSite.title);
        // Back pops the contents, so the next tap lands on the list again.
        activity.onBackPressed();
        idle();
        return contents;
    }

    private String secureUrl() {
        // Same server, but with the site path /sites/secure in place of /sites/demo.
        return server.siteUrl().replace("/sites/demo", "/sites/secure");
    }

    @Test
    public void listsTheSitesAsksForTheMissingPasswordAndConnectsWithNtlm() throws Exception {
        // The site is stored with an empty password, so the tap has to ask for it.
        start(new SiteConnection(secureUrl(), "alice", "DEMO", "", "Secure", 1));
        // The rows are the site name followed by the data sync row.
        assertEquals("[Secure, " + activity.getString(R.string.data_sync) + "]", texts(rows(), new ArrayList<String>()).toString());
        tap(0);
        // The password prompt is the list fragment's dialog tagged "15".
        AlertDialog ask = dialog(shown(tab), "15");
        ((EditText) ask.findViewById(R.id.txtPassword)).setText("alice-pass");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SiteContentsFragment contents = connected();
        // The version the server reports is saved for the site, and its major part is kept as a
        // number: 15 from "15.0.0.4569".
        assertEquals("15.0.0.4569", SiteDatabase.getInstance().getFullSharePointVersion(contents.site.id));
        assertEquals(15, SiteDatabase.getInstance().getSharePointVersion(contents.site.id));
        // the typed password is not kept with the site
        assertEquals("", SiteDatabase.getInstance().getSites(-1).get(0).password);
    }

    @Test
    public void formsAndCloudSignInConnectAWrongPasswordOrNoNetworkShowTheError() throws Exception {
        // the cloud token service of this machine (the setting the sign-in reads)
        PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext()).edit()
                .putString("STS_URL", "http://127.0.0.1:" + server.port() + "/extSTS.srf").commit();
        // The same secure site in three auth modes; the third one has a wrong password.
        start(new SiteConnection(secureUrl(), "bob", "", "bob-pass", "Forms", 2),
                new SiteConnection(secureUrl(), "carol@demo.test", "", "carol-pass", "Cloud", 3),
                new SiteConnection(secureUrl(), "bob", "", "wrong", "Bad", 2));
        tap(0);
        connected();
        tap(1);
        connected();
        // Kept in order to check that a failed sign-in leaves the list on screen.
        final Fragment list = shown(tab);
        tap(2);
        // Waits until the dialog tagged "200" is gone and some dialog has been shown.
        waitUntil(() -> list.getFragmentManager().findFragmentByTag("200") == null && ShadowDialog.getLatestDialog() != null);
        assertEquals(list, shown(tab));
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.unauthorized_error_body)));

        // With no active network, the next tap must show the no-network message; it is read
        // straight after the tap.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(0);
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.no_network_connection)));
    }

    @Test
    public void addsEditsAndDeletesASite() throws Exception {
        // With no sites the adapter has no rows at all, not even the data sync row.
        start();
        assertEquals(0, rows().getAdapter().getCount());
        shown(tab).getView().findViewById(R.id.btnAddSite).performClick();
        idle();
        View form = shown(tab).getView();
        ((EditText) form.findViewById(R.id.txtSiteName)).setText("Team");
        ((EditText) form.findViewById(R.id.txtSiteUrl)).setText(server.siteUrl() + "/team/default.aspx");
        ((Spinner) form.findViewById(R.id.spnAuthenticationType)).setSelection(3);
        ((EditText) form.findViewById(R.id.txtUsername)).setText("bob");
        ((EditText) form.findViewById(R.id.txtPassword)).setText("bob-pass");
        // Runs the work posted by the edits before Save is pressed.
        idle();
        form.findViewById(R.id.btnSave).performClick();
        idle();
        SiteConnection saved = SiteDatabase.getInstance().getSites(-1).get(0);
        // Checks the saved values after Save. The page name is dropped from the URL, so
        // ".../team/default.aspx" is stored as ".../team/", and spinner position 3 is stored as
        // authMode 2.
        assertEquals(server.siteUrl() + "/team/|2|bob", saved.url + "|" + saved.authMode + "|" + saved.username);
        // Two rows: the new site and the data sync row.
        assertEquals(2, rows().getAdapter().getCount());

        // edit: the form shows the site; a new name is saved on it
        contextAction(rows(), 0, activity.getString(R.string.edit));
        form = shown(tab).getView();
        // The form opened for editing restores the auth mode at spinner position 3.
        assertEquals(3, ((Spinner) form.findViewById(R.id.spnAuthenticationType)).getSelectedItemPosition());
        ((EditText) form.findViewById(R.id.txtSiteName)).setText("Team Site");
        form.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Team Site", texts(rows(), new ArrayList<String>()).get(0));
        // Still one site, because the edit updates the saved row instead of adding a new one.
        assertEquals(1, SiteDatabase.getInstance().getSites(-1).size());

        // delete, after the confirmation, with the calendar synced from it and its device account
        SyncedCalendarStore.getInstance().insert(saved.id, "L1", 106, 1, "Team Calendar", 8, 18, 60, 0, 0, 15, null, "", "", 1);
        Account account = new Account("Team Calendar", "com.evravex.spconnect.calendar");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        contextAction(rows(), 0, activity.getString(R.string.delete));
        assertTrue(dialogText(), dialogText().contains("synced calendars"));
        // Confirming the dialog tagged "10" deletes the site.
        dialog(shown(tab), "10").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The site, its row, the calendar account and the synced calendar are all gone.
        assertEquals(0, SiteDatabase.getInstance().getSites(-1).size());
        assertEquals(0, rows().getAdapter().getCount());
        assertEquals(0, AccountManager.get(activity).getAccountsByType(account.type).length);
        assertFalse(SyncedCalendarStore.getInstance().hasSite(saved.id));
    }

    /** Signs in on the server's browser page, as the web view would, and gives its cookies to the web view. */
    private void browserSignIn() throws Exception {
        // Redirects are not followed, so the 302 and its Set-Cookie headers are seen here. Each
        // cookie is handed to the web view's CookieManager for the site URL, and the response must
        // carry Set-Cookie or the loop throws.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/_login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write("UserName=alice&Password=alice-pass".getBytes("UTF-8"));
        assertEquals(302, c.getResponseCode());
        for (String cookie : c.getHeaderFields().get("Set-Cookie"))
            CookieManager.getInstance().setCookie(server.siteUrl(), cookie);
    }

    @Test
    public void webSignInsTakeTheCookieAndConnect() throws Exception {
        // A web sign-in site (mode 4) and a proxy sign-in site (mode 5), both on the secure site.
        start(new SiteConnection(secureUrl(), "", "", "", "Web", 4), new SiteConnection(secureUrl(), "alice", "", "alice-pass", "Proxy", 5));
        tap(0);
        // Tapping a web sign-in site shows WebLoginFragment instead of connecting.
        WebLoginFragment web = (WebLoginFragment) shown(tab);
        browserSignIn();
        // The web view client is called by hand, as a finished page load would call it; the
        // fragment then takes the cookie and connects.
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, secureUrl());
        // connected() also returns to the list, ready for the next tap.
        assertTrue(connected().site.fedAuthCookie.length() > 0);

        tap(1);
        ProxyLoginFragment proxy = (ProxyLoginFragment) shown(tab);
        // The proxy sign-in first loads the site URL in its web view.
        assertEquals(secureUrl(), shadowOf(proxy.webView).getLastLoadedUrl());
        browserSignIn();
        // For the proxy, the start of a page load is enough to connect.
        shadowOf(proxy.webView).getWebViewClient().onPageStarted(proxy.webView, secureUrl(), null);
        connected();
    }

    @Test
    public void addToFavouritesTheMenuItemsAndTheDataSyncRow() throws Exception {
        start(new SiteConnection(server.siteUrl(), "alice", "", "alice-pass", "Demo", 1));
        // This entry opens the dialog tagged add_to_favourites_dialog; its toolbar action adds the
        // site.
        contextAction(rows(), 0, activity.getString(R.string.add_to_favourites));
        Fragment add = shown(tab).getFragmentManager().findFragmentByTag("add_to_favourites_dialog");
        ((Toolbar) add.getView().findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.add_favourites, 0);
        // Advances the main looper clock by 200 ms, so delayed posts run too.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        List<String> titles = new ArrayList<String>();
        for (BookmarkNode n : BookmarkStore.getInstance().getFavouritesRoot().getChildren())
            titles.add(n.title);
        assertTrue(titles.toString(), titles.contains("Demo"));

        Fragment list = shown(tab);
        // RoboMenuItem carries only the id, which is all the fragment's menu handling reads here.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Feedback starts a send intent, with the subject checked here.
        assertEquals(Intent.ACTION_SEND + " SPConnect Feedback", mail.getAction() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.version));
        idle();
        // The version dialog shows the app version label followed by 1.15.
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.app_version) + ": 1.15"));

        // Row 1, after the only site, is the data sync row.
        tap(1);
        assertTrue(shown(tab) instanceof SyncFragment);
    }
}
