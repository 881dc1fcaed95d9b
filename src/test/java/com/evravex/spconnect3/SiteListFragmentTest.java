package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evravex.spconnect3.bookmarks.BookmarkNode;
import com.evravex.spconnect3.bookmarks.BookmarkStore;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SpStubServer;

/** Sites tab (jobs B): the saved sites, the site form, sign-in and connecting to a site. */
@RunWith(AppTestRunner.class)
public class SiteListFragmentTest {

    private SpStubServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SpStubServer.start();
        clearSites();
    }

    /** The database and the sessions outlive a test: no site of another test stays. */
    static void clearSites() {
        for (SiteConnection s : SiteDatabase.getInstance().getSites(-1))
            SiteDatabase.getInstance().deleteSite(s.id);
        for (int id = 0; id < 50; id++) {
            MyApp.removeClient(new SiteConnection(id, "", "", "", "", "", 1));
            DataManager.getInstance().deleteSiteData(id);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Saves the site, then starts the app: its sites tab. */
    private Fragment start(SiteConnection... sites) {
        for (SiteConnection s : sites)
            SiteDatabase.getInstance().saveSite(s);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
    }

    static Fragment shown(Fragment container) {
        return container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private void waitForContents(final Fragment tab) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(tab) instanceof SiteContentsFragment && ((SiteContentsFragment) shown(tab)).currentTask == null;
            }
        });
    }

    private static ListView rows(Fragment tab) {
        return (ListView) shown(tab).getView().findViewById(android.R.id.list);
    }

    /** Opens the row's menu with its menu button and picks the entry with this label. */
    static void contextAction(ListView list, int position, String label) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.imgContextMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(label)) {
                entries.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError(label);
    }

    static AlertDialog dialog(Fragment host, String tag) {
        return (AlertDialog) ((DialogFragment) host.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private String secureUrl() {
        return server.siteUrl().replace("/sites/demo", "/sites/secure");
    }

    @Test
    public void listsTheSitesAndConnectsWithNtlm() throws Exception {
        final Fragment tab = start(new SiteConnection(secureUrl(), "alice", "DEMO", "alice-pass", "Secure", 1));
        ListView rows = rows(tab);
        assertEquals("[Secure, " + activity.getString(R.string.data_sync) + "]", texts(rows, new ArrayList<String>()).toString());

        rows.performItemClick(null, 0, 0);
        waitForContents(tab);
        SiteContentsFragment contents = (SiteContentsFragment) shown(tab);
        assertEquals("Secure Site", contents.spSite.title);
        assertEquals("15.0.0.4569", SiteDatabase.getInstance().getFullSharePointVersion(contents.site.id));
        assertEquals(15, SiteDatabase.getInstance().getSharePointVersion(contents.site.id));
    }

    @Test
    public void formsAndCloudSignInConnectAWrongPasswordShowsTheError() throws Exception {
        // the cloud token service of this machine (the setting the sign-in reads)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("STS_URL", "http://127.0.0.1:" + server.port() + "/extSTS.srf").commit();
        final Fragment tab = start(new SiteConnection(secureUrl(), "bob", "", "bob-pass", "Forms", 2),
                new SiteConnection(secureUrl(), "carol@demo.test", "", "carol-pass", "Cloud", 3),
                new SiteConnection(secureUrl(), "bob", "", "wrong", "Bad", 2));
        for (int i = 0; i < 2; i++) {
            rows(tab).performItemClick(null, i, 0);
            waitForContents(tab);
            assertEquals("Secure Site", ((SiteContentsFragment) shown(tab)).spSite.title);
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        final SiteListFragment list = (SiteListFragment) shown(tab);
        rows(tab).performItemClick(null, 2, 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                        && list.getFragmentManager().findFragmentByTag("200") == null;
            }
        });
        assertTrue(shown(tab) instanceof SiteListFragment);
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>()).toString();
        assertTrue(shown, shown.contains(activity.getString(R.string.unauthorized_error_body)));
    }

    @Test
    public void addsEditsAndDeletesASite() throws Exception {
        final Fragment tab = start();
        assertEquals(0, rows(tab).getAdapter().getCount());
        shown(tab).getView().findViewById(R.id.btnAddSite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = shown(tab).getView();
        ((EditText) form.findViewById(R.id.txtSiteName)).setText("Team");
        ((EditText) form.findViewById(R.id.txtSiteUrl)).setText(server.siteUrl() + "/team/default.aspx");
        ((Spinner) form.findViewById(R.id.spnAuthenticationType)).setSelection(3);
        ((EditText) form.findViewById(R.id.txtUsername)).setText("bob");
        ((EditText) form.findViewById(R.id.txtPassword)).setText("bob-pass");
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.btnSave).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(tab) instanceof SiteListFragment && rows(tab).getChildCount() == 2;
            }
        });
        SiteConnection saved = SiteDatabase.getInstance().getSites(-1).get(0);
        assertEquals(server.siteUrl() + "/team/", saved.url);
        assertEquals(2, saved.authMode);
        assertEquals("bob", saved.username);

        // edit: the form shows the site; a new name is saved on it
        contextAction(rows(tab), 0, activity.getString(R.string.edit));
        form = shown(tab).getView();
        assertEquals("bob-pass", ((EditText) form.findViewById(R.id.txtPassword)).getText().toString());
        assertEquals(3, ((Spinner) form.findViewById(R.id.spnAuthenticationType)).getSelectedItemPosition());
        ((EditText) form.findViewById(R.id.txtSiteName)).setText("Team Site");
        form.findViewById(R.id.btnSave).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(tab) instanceof SiteListFragment && texts(rows(tab), new ArrayList<String>()).contains("Team Site");
            }
        });
        assertEquals(1, SiteDatabase.getInstance().getSites(-1).size());

        // delete, after the confirmation
        contextAction(rows(tab), 0, activity.getString(R.string.delete));
        dialog(shown(tab), "10").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SiteDatabase.getInstance().getSites(-1).size());
        assertEquals(0, rows(tab).getAdapter().getCount());
    }

    @Test
    public void asksForAMissingPassword() throws Exception {
        final Fragment tab = start(new SiteConnection(secureUrl(), "alice", "DEMO", "", "Secure", 1));
        rows(tab).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = dialog(shown(tab), "15");
        ((EditText) ask.findViewById(R.id.txtPassword)).setText("alice-pass");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForContents(tab);
        // the typed password is not kept with the site
        assertEquals("", SiteDatabase.getInstance().getSites(-1).get(0).password);
    }

    /** Signs in on the server's browser page, as the web view would, and gives its cookies to the web view. */
    private void browserSignIn() throws Exception {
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
        final Fragment tab = start(new SiteConnection(secureUrl(), "", "", "", "Web", 4),
                new SiteConnection(secureUrl(), "alice", "", "alice-pass", "Proxy", 5));
        rows(tab).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebLoginFragment web = (WebLoginFragment) shown(tab);
        browserSignIn();
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, secureUrl());
        waitForContents(tab);
        assertEquals("Secure Site", ((SiteContentsFragment) shown(tab)).spSite.title);
        assertTrue(((SiteContentsFragment) shown(tab)).site.fedAuthCookie.length() > 0);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        rows(tab).performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebLoginFragment2 proxy = (WebLoginFragment2) shown(tab);
        assertEquals(secureUrl(), shadowOf(proxy.webView).getLastLoadedUrl());
        browserSignIn();
        shadowOf(proxy.webView).getWebViewClient().onPageStarted(proxy.webView, secureUrl(), null);
        waitForContents(tab);
        assertEquals("Secure Site", ((SiteContentsFragment) shown(tab)).spSite.title);
    }

    @Test
    public void addsASiteToFavourites() throws Exception {
        final Fragment tab = start(new SiteConnection(server.siteUrl(), "alice", "", "alice-pass", "Demo", 1));
        contextAction(rows(tab), 0, activity.getString(R.string.add_to_favourites));
        AddFavouritesDialogFragment2 add = (AddFavouritesDialogFragment2) shown(tab).getFragmentManager().findFragmentByTag("add_to_favourites_dialog");
        Toolbar bar = (Toolbar) add.getView().findViewById(R.id.my_toolbar);
        bar.getMenu().performIdentifierAction(R.id.add_favourites, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        List<String> titles = new ArrayList<String>();
        for (BookmarkNode n : BookmarkStore.getInstance().getFavouritesRoot().getChildren())
            titles.add(n.title);
        assertTrue(titles.toString(), titles.contains("Demo"));
    }

    @Test
    public void menuItemsAndTheDataSyncRow() throws Exception {
        final Fragment tab = start(new SiteConnection(server.siteUrl(), "alice", "", "alice-pass", "Demo", 1));
        SiteListFragment list = (SiteListFragment) shown(tab);
        ShadowActivity shadow = shadowOf(activity);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("SPConnect Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.version));
        shadowOf(Looper.getMainLooper()).idle();
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>()).toString();
        assertTrue(shown, shown.contains(activity.getString(R.string.app_version) + ": 1.15"));

        rows(tab).performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(tab) instanceof SyncFragment);
    }
}
