/*
 * Drives the favourites (tab 2) and recents (tab 3) pages of MainActivity under Robolectric
 * against a local SpStubServer. setUp saves one demo site, mounts the storage, grants the storage
 * permissions and empties both bookmark roots. Each test then appends bookmarks to the favourites
 * root, starts the activity on a tab through the SHOW_TAB_INDEX preference, and works the
 * RecyclerView, the menus and the dialogs the tree fragment shows under numeric tags. The recycler
 * is measured and laid out by hand before each read, and the main looper is idled after each step
 * or polled with waitUntil while background loads finish.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evravex.spconnect3.bookmarks.BookmarkFolder;
import com.evravex.spconnect3.bookmarks.FileBookmark;
import com.evravex.spconnect3.bookmarks.FileItem;
import com.evravex.spconnect3.bookmarks.LinkItem;
import com.evravex.spconnect3.bookmarks.ListBookmark;
import com.evravex.spconnect3.bookmarks.RootNodeProvider;
import com.evravex.spconnect3.bookmarks.RootNodeProvider.RootType;
import com.evravex.spconnect3.bookmarks.SimpleItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.SpStubServer;

/** The favourites and recents tabs of the main screen (jobs H). */
@RunWith(AppTestRunner.class)
public class TreeFragmentTest {

    private SpStubServer server;
    /**
     * Saved in setUp; its id and URL are what the bookmarks point at.
     */
    private SiteConnection site;
    private AppCompatActivity activity;
    /**
     * The pager page of the last showTab call; its child container holds the tree or whatever the
     * tree opened.
     */
    private Fragment page;
    private BookmarkFolder favourites;
    /**
     * Static because the static root() builds its RootNodeProvider from it; it is set again in
     * every setUp.
     */
    private static MyApp app;

    @Before
    public void setUp() throws Exception {
        app = (MyApp) RuntimeEnvironment.getApplication();
        server = SpStubServer.start();
        site = new SiteConnection(server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
        SiteDatabase.getInstance().saveSite(site);
        // Drops any client kept for this site from an earlier test.
        MyApp.removeClient(site);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app reads the storage state again after the shadow's state has changed.
        app.updateStorageState();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        favourites = root(RootType.FAVOURITES);
        favourites.clearChildren();
        // Both roots start empty. The tests append to the favourites folder kept here before
        // starting the screen, and expect the rows to show those children.
        root(RootType.RECENT).clearChildren();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static BookmarkFolder root(RootType type) {
        return new RootNodeProvider(app, type).getRoot();
    }

    private ListInfo list(String title) throws Exception {
        // Searches the server's list collection by title and returns null when no list matches.
        for (Object l : (List<?>) SpWebServiceUtil.getListCollection(site, site.url)[1])
            if (((ListInfo) l).title.equals(title))
                return (ListInfo) l;
        return null;
    }

    private ListInfo bookmarkDocuments() throws Exception {
        ListInfo docs = list("Documents");
        // Bookmarks the Documents library under the title "Docs", pointing at its root folder and
        // template id.
        favourites.appendChild(new ListBookmark(0, "Docs", "", site.id, site.url, docs.rootFolder, docs.templateId, null, "", -1, 0));
        return docs;
    }

    private static LinkItem example() {
        return new LinkItem(0, "Example", "", "http://www.example.com/", 0);
    }

    /** The main screen, started on a tab (2 favourites, 3 recents). */
    private TreeFragment showTab(int tab) throws Exception {
        // The start tab comes from the SHOW_TAB_INDEX preference, so it is written before the
        // activity is built; page keeps that tab's pager fragment.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SHOW_TAB_INDEX", tab).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return loaded(page = tab(tab));
    }

    private Fragment tab(int tab) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
    }

    /** The favourites in edit mode (3), opened by the Edit item of the favourites tab. */
    private TreeFragment showEditable() throws Exception {
        showTab(2);
        // The Edit menu item puts a new tree in the container, so loaded() looks the child up
        // again.
        shadowOf(activity).clickMenuItem(R.id.edit);
        return loaded(page);
    }

    /** A tap on the title of a tab of the main screen. */
    private void switchTo(int tab) {
        ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(tab).performClick();
        idle();
    }

    private TreeFragment loaded(Fragment container) throws Exception {
        TreeFragment tree = (TreeFragment) child(container);
        // The tree is ready once its RecyclerView has an adapter.
        waitUntil(() -> recycler(tree).getAdapter() != null);
        return tree;
    }

    private Fragment shown() {
        return child(page);
    }

    private static Fragment child(Fragment container) {
        // Runs pending fragment transactions first, so a child that was just committed is found.
        idle();
        return container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitUntil(Callable<Boolean> done) throws Exception {
        // Same polling as SiteListFragmentTest.waitUntil: 20 ms sleeps, a 20 s limit and a final
        // idle().
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        idle();
    }

    private static RecyclerView recycler(Fragment screen) {
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.recycler_view);
        // Measured at exactly 1000 by 2000 px and laid out there on every call, so the adapter's
        // rows exist as children. ORing EXACTLY with the size builds the same spec as
        // makeMeasureSpec.
        list.measure(View.MeasureSpec.EXACTLY | 1000, View.MeasureSpec.EXACTLY | 2000);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static List<String> titles(TreeFragment tree) {
        RecyclerView list = recycler(tree);
        List<String> out = new ArrayList<String>();
        // Only the rows laid out within the 2000 px height are listed, in screen order.
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        return out;
    }

    private static String rows(TreeFragment tree) {
        return titles(tree).toString();
    }

    private static void tap(TreeFragment tree, String title) {
        // An absent title gives index -1 and no child, so the click throws.
        recycler(tree).getChildAt(titles(tree).indexOf(title)).performClick();
        idle();
    }

    private DialogFragment dialog(TreeFragment tree, int which) {
        idle();
        // The tree's dialogs are found by their numeric tag in its fragment manager; the result is
        // null while none is shown.
        return (DialogFragment) tree.getFragmentManager().findFragmentByTag(String.valueOf(which));
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void browsesTheFavouriteFolders() throws Exception {
        favourites.appendChild(new BookmarkFolder("Work"));
        favourites.appendChild(example());
        ((BookmarkFolder) favourites.getChildren().get(0)).appendChild(new SimpleItem(0, "Demo", "", site.id, site.url, 0));
        // Demo sits inside Work, so the top level shows only Work and Example.
        TreeFragment tree = showTab(2);
        assertEquals("[Work, Example]", rows(tree));
        assertEquals(activity.getString(R.string.favorites), activity.getSupportActionBar().getTitle());
        tap(tree, "Work");
        assertEquals("[Demo]", rows(tree));
        assertEquals("Work", activity.getSupportActionBar().getTitle());
        // Back goes up a folder, then leaves
        activity.onBackPressed();
        assertEquals("[Work, Example]", rows(tree));
        assertEquals(activity.getString(R.string.favorites), activity.getSupportActionBar().getTitle());
        // A second Back, at the top level, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensASiteAndAWebLinkBookmark() throws Exception {
        // Saved next to the demo site; its bookmark must open WebLoginFragment.
        SiteConnection web = new SiteConnection(server.siteUrl(), "alice", "", "alice-pass", "Web", 4);
        SiteDatabase.getInstance().saveSite(web);
        favourites.appendChild(new SimpleItem(0, "Demo", "", site.id, site.url, 0));
        favourites.appendChild(new SimpleItem(0, "Web", "", web.id, web.url, 0));
        favourites.appendChild(new LinkItem(0, "Example", "", server.siteUrl() + "/Shared Documents", 0));
        TreeFragment tree = showTab(2);
        tap(tree, "Demo");
        assertEquals(SiteContentsFragment.class, shown().getClass());
        // Pops the opened screen; the tree is then looked up again through loaded().
        page.getChildFragmentManager().popBackStackImmediate();
        // a site signed in on the web signs in first
        tap(loaded(page), "Web");
        assertEquals(WebLoginFragment.class, shown().getClass());
        page.getChildFragmentManager().popBackStackImmediate();
        tap(loaded(page), "Example");
        assertEquals(WebFragment.class, shown().getClass());
        // The space in the link's path arrives percent-encoded as %20 in the ows_EncodedAbsUrl
        // argument.
        assertEquals(server.siteUrl() + "/Shared%20Documents", shown().getArguments().getString("ows_EncodedAbsUrl"));
    }

    @Test
    public void aSiteSignedInOnTheWebOpensOnceTheCookieComes() throws Exception {
        String secure = server.siteUrl().replace("/sites/demo", "/sites/secure");
        SiteConnection web = new SiteConnection(secure, "", "", "", "Web", 4);
        SiteDatabase.getInstance().saveSite(web);
        favourites.appendChild(new SimpleItem(0, "Web", "", web.id, web.url, 0));
        tap(showTab(2), "Web");
        WebLoginFragment login = (WebLoginFragment) shown();
        // Signs in on the server's login page as SiteListFragmentTest.browserSignIn does, but
        // stores the cookies for the secure URL.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port() + "/_login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write("UserName=alice&Password=alice-pass".getBytes("UTF-8"));
        for (String cookie : c.getHeaderFields().get("Set-Cookie"))
            android.webkit.CookieManager.getInstance().setCookie(secure, cookie);
        // The client is called by hand as at the end of a page load; the 200 ms advance then runs
        // posted and delayed work before the check.
        shadowOf(login.webView).getWebViewClient().onPageFinished(login.webView, secure);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(SiteContentsFragment.class, shown().getClass());
    }

    @Test
    public void opensAListBookmarkAndRecordsItInTheRecents() throws Exception {
        bookmarkDocuments();
        // Twenty older recents are added, L0 first and L19 last.
        for (int i = 0; i < 20; i++)
            root(RootType.RECENT).addRecentChild(new ListBookmark(0, "L" + i, "", site.id, site.url, "{" + i + "}", 100, null, "", -1, 0));
        TreeFragment tree = showTab(2);
        tap(tree, "Docs");
        // Opening the library records it in the recents under the list title Documents, not under
        // the bookmark title.
        waitUntil(() -> shown() instanceof DocLibFragment);
        // the recents tab shows it when shown
        switchTo(3);
        TreeFragment recents = (TreeFragment) child(tab(3));
        // the latest first, twenty at most
        List<String> shown = titles(recents);
        assertEquals(20, shown.size());
        // That makes 21 recents with at most 20 kept. Documents comes first, then L19 down to L1,
        // so L0 is dropped and L1 sits at index 19.
        assertEquals("[Documents, L19, L18]", shown.subList(0, 3).toString());
        assertEquals("L1", shown.get(19));
    }

    @Test
    public void opensAFileAndAnItemBookmark() throws Exception {
        File welcome = new File(MyApp.getTempDir(), "Welcome.txt");
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(welcome), "text/plain");
        // A ResolveInfo for viewing this file as text/plain, so the app finds an activity to open
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        // A FileBookmark in Documents named Welcome.txt.
        favourites.appendChild(new FileBookmark(0, "Welcome.txt", "", site.id, site.url, list("Documents").rootFolder, "4", "0x0101", "txt", 0));
        TreeFragment tree = showTab(2);
        tap(tree, "Welcome.txt");
        // Done once the download is in the temp dir and the dialog tagged 1 is gone.
        waitUntil(() -> welcome.exists() && dialog(tree, 1) == null);
        // The view intent points at the downloaded file.
        assertEquals(welcome.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
        assertTrue(FileUtils.readFileToString(welcome, "UTF-8").startsWith("Welcome to the demo site"));
        // a list item opens in the read-only form
        favourites.appendChild(new FileItem(0, "Printer", "", site.id, site.url, list("Issues").rootFolder, "1", "0x01", 0));
        // refresh() rebuilds the rows after the direct append.
        tree.refresh();
        tap(tree, "Printer");
        waitUntil(() -> shown() instanceof PropertiesFragment);
        // The form's ListItem argument holds the item read from Issues.
        assertEquals("Printer on floor 2 jams", ((ListItem) shown().getArguments().getParcelable("ListItem")).title);
    }

    @Test
    public void addsASiteAWebPageAndAFolder() throws Exception {
        TreeFragment tree = showTab(2);
        // a server item: the site picker, its site ticked
        shadowOf(activity).clickMenuItem(R.id.add);
        // Entry 0 of the Add menu opens the site picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        DialogFragment picker = (DialogFragment) tree.getFragmentManager().findFragmentByTag("favourites_dialog");
        SiteListFragment sites = (SiteListFragment) picker.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = (ListView) sites.getView().findViewById(android.R.id.list);
        // getView builds a fresh row for the matching site, and clicking its checkbox ticks that
        // site in the picker.
        for (int i = 0; i < sites.sites.size(); i++)
            if (sites.sites.get(i).id == site.id)
                list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox1).performClick();
        ((Toolbar) picker.getView().findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.add_favourites, 0);
        // The toolbar action adds the ticked site, and 200 ms of looper time runs its delayed
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("[Demo]", rows(tree));
        // a web page
        shadowOf(activity).clickMenuItem(R.id.add);
        // Entry 1 of the Add menu opens the web page dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog page = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) page.findViewById(R.id.txtTitle)).setText("Example");
        ((EditText) page.findViewById(R.id.txtUrl)).setText("http://www.example.com/");
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // a folder; an empty name adds none
        for (String name : new String[] { "", "Projects" }) {
            shadowOf(activity).clickMenuItem(R.id.new_folder);
            ((EditText) dialog(tree, 25).getDialog().findViewById(R.id.txtPassword)).setText(name);
            press(dialog(tree, 25), AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals("[Demo, Example, Projects]", rows(tree));
        // A link's label holds its URL.
        assertEquals("http://www.example.com/", ((LinkItem) favourites.getChildren().get(1)).label);
    }

    /**
     * Native graphics, so the downloaded icon is decoded and the grid is drawn for the drag.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editsReordersAndDeletesInEditMode() throws Exception {
        ListInfo docs = bookmarkDocuments();
        favourites.appendChild(example());
        TreeFragment tree = showEditable();
        // edit properties: title, view, field count and icon
        tap(tree, "Docs");
        // On an editable row a tap opens the dialog tagged 32, and its entry 0 opens the
        // properties dialog tagged 31.
        shadowOf((AlertDialog) dialog(tree, 32).getDialog()).clickOnItem(0);
        waitUntil(() -> dialog(tree, 31) != null && dialog(tree, 31).getDialog() != null);
        AlertDialog props = (AlertDialog) dialog(tree, 31).getDialog();
        ((EditText) props.findViewById(R.id.txtTitle)).setText("Reports");
        Spinner views = (Spinner) props.findViewById(R.id.spnView);
        // View spinner position 1; a check below shows it is the first view stored for the list.
        views.setSelection(1);
        ((Spinner) props.findViewById(R.id.spnViewFieldCount)).setSelection(3);
        // the icon: a picture of a library, reached from the sites
        props.findViewById(R.id.btnSelectIcon).performClick();
        idle();
        // The chooser is a dialog fragment with its own child container. It steps through the site
        // list, the site contents and the library, and each step is waited for.
        Fragment box = tree.getFragmentManager().findFragmentByTag("select_icon_dialog");
        SiteListFragment sites = (SiteListFragment) child(box);
        ((ListView) sites.getView().findViewById(android.R.id.list)).performItemClick(null, sites.sites.indexOf(site), 0);
        waitUntil(() -> child(box) instanceof SiteContentsFragment && ((ListView) child(box).getView().findViewById(R.id.list1)).getCount() > 0);
        ListView lists = (ListView) child(box).getView().findViewById(R.id.list1);
        // Clicks the row whose item is the Pictures ListInfo.
        for (int i = 0; i < lists.getCount(); i++)
            if (lists.getItemAtPosition(i) instanceof ListInfo && ((ListInfo) lists.getItemAtPosition(i)).title.equals("Pictures"))
                lists.performItemClick(null, i, i);
        waitUntil(() -> child(box) instanceof DocLibFragment && ((DocLibFragment) child(box)).asyncTask == null);
        recycler(child(box)).getChildAt(0).performClick();
        // Picking a picture closes the chooser.
        waitUntil(() -> !box.isAdded());
        // OK in the properties dialog saves the title, view, field count and icon.
        press(dialog(tree, 31), AlertDialog.BUTTON_POSITIVE);
        tree.refresh();
        assertEquals("[Reports, Example]", rows(tree));
        ListBookmark edited = (ListBookmark) favourites.getChildren().get(0);
        assertEquals(3, edited.numViewFields);
        ViewInfo view = ViewInfo.loadViews(site.id, docs.rootFolder).get(0);
        // Spinner position 1 shows the display name of view 0, and the bookmark stores that view's
        // name.
        assertEquals(view.displayName, views.getItemAtPosition(1));
        assertEquals(view.name, edited.viewId);
        assertEquals(server.siteUrl() + "/Pictures/lake.png", edited.icon);
        // The icon is downloaded into files/icons under its file name.
        assertTrue(new File(app.getFilesDir(), "icons/lake.png").length() > 0);
        assertEquals(4, ((ImageView) recycler(tree).getChildAt(0).findViewById(R.id.imgDocType)).getDrawable().getIntrinsicWidth());
        // drag the first by its handle onto the second
        RecyclerView grid = recycler(tree);
        View handle = grid.getChildAt(0).findViewById(R.id.handle);
        // The press starts 2 px inside the handle and moves right by dx, which is 1.5 times the
        // second row's left edge.
        float x = handle.getLeft() + 2, y = handle.getTop() + 2, dx = grid.getChildAt(1).getLeft() * 1.5f;
        long t = SystemClock.uptimeMillis();
        // Six events 20 ms apart: DOWN at i 0, then MOVE for i 1 to 4, each a quarter of dx
        // further (i 2 is at x + dx / 2), then UP at i 5 at x + dx.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x + dx * Math.min(i, 4) / 4, y, 0));
            // The grid is measured and laid out again after each event.
            recycler(tree);
        }
        tree.refresh();
        assertEquals("[Example, Reports]", rows(tree));
        // delete one
        tap(tree, "Example");
        // Entry 1 of the row dialog deletes the row once the dialog tagged 3 is confirmed.
        shadowOf((AlertDialog) dialog(tree, 32).getDialog()).clickOnItem(1);
        press(dialog(tree, 3), AlertDialog.BUTTON_POSITIVE);
        // Back: the grid, with the edits
        activity.onBackPressed();
        // Back leaves edit mode; the tree shown afterwards holds only Reports.
        assertEquals("[Reports]", rows(loaded(page)));
    }

    @Test
    public void thePropertiesDialogKeepsTheScreenSavable() throws Exception {
        bookmarkDocuments();
        TreeFragment tree = showEditable();
        tap(tree, "Docs");
        shadowOf((AlertDialog) dialog(tree, 32).getDialog()).clickOnItem(0);
        waitUntil(() -> dialog(tree, 31) != null && dialog(tree, 31).getDialog() != null);
        // leaving the app saves the screen, and the system writes the state to a parcel
        Bundle state = new Bundle();
        // Saves the activity state as the system does when the app is left.
        new Instrumentation().callActivityOnSaveInstanceState(activity, state);
        Parcel parcel = Parcel.obtain();
        // Writing a bundle to a parcel throws if it holds a value that cannot be parcelled, so
        // reaching the size check is the point.
        state.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() > 0);
        parcel.recycle();
    }

    @Test
    public void deletesOneOrAllFavouritesWhenConfirmed() throws Exception {
        favourites.appendChild(example());
        favourites.appendChild(new BookmarkFolder("Old"));
        TreeFragment tree = showTab(2);
        // the handle's menu: delete
        recycler(tree).getChildAt(1).findViewById(R.id.handle).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        // Entry 0 of the handle's popup asks to delete, and confirming the dialog tagged 3 removes
        // Old.
        press(dialog(tree, 3), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Example]", rows(tree));
        // clear all
        shadowOf(activity).clickMenuItem(R.id.clear);
        // Cancelling the clear dialog tagged 33 keeps the favourites; confirming it empties them.
        press(dialog(tree, 33), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[Example]", rows(tree));
        shadowOf(activity).clickMenuItem(R.id.clear);
        press(dialog(tree, 33), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[]", rows(tree));
        // A root read again from the provider is empty too, so the clear was stored.
        assertEquals(0, root(RootType.FAVOURITES).getChildren().size());
    }

    @Test
    public void deletesAllFilesOfTheLocalStore() throws Exception {
        // A file inside a subfolder of the local store.
        File doc = new File(MyApp.getLocalStoreDir(), "a/b.txt");
        doc.getParentFile().mkdirs();
        FileUtils.writeStringToFile(doc, "x", "UTF-8");
        TreeFragment tree = showTab(2);
        shadowOf(activity).clickMenuItem(R.id.delete_all_files);
        press(dialog(tree, 4), AlertDialog.BUTTON_POSITIVE);
        // The store folder is left with no entries, subfolders included.
        assertEquals(0, MyApp.getLocalStoreDir().list().length);
    }

    @Test
    public void aTabShowsWhatTheOtherTabsAdded() throws Exception {
        TreeFragment tree = showTab(2);
        // a site added to the favourites on the sites tab shows at the next tab change
        switchTo(0);
        SiteListFragment sites = (SiteListFragment) child(tab(0));
        // The site's row is found by its index in the fragment's sites.
        SiteListFragmentTest.contextAction((ListView) sites.getView().findViewById(android.R.id.list), sites.sites.indexOf(site), activity.getString(R.string.add_to_favourites));
        Fragment add = sites.getFragmentManager().findFragmentByTag("add_to_favourites_dialog");
        ((Toolbar) add.getView().findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.add_favourites, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        switchTo(2);
        assertEquals("[Demo]", rows(tree));
        // one added on the favourites tab keeps both, also after a restart
        shadowOf(activity).clickMenuItem(R.id.new_folder);
        ((EditText) dialog(tree, 25).getDialog().findViewById(R.id.txtPassword)).setText("Projects");
        press(dialog(tree, 25), AlertDialog.BUTTON_POSITIVE);
        // showTab builds a new activity, so both entries must have been stored.
        assertEquals("[Demo, Projects]", rows(showTab(2)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridTitlesBreakBetweenWordsOnA320dpScreen() throws Exception {
        favourites.appendChild(new BookmarkFolder("Documents"));
        View grid = showTab(2).getView().findViewById(R.id.recycler_view);
        // laid out again at the screen's width (320dp): two columns
        grid.requestLayout();
        idle();
        assertEquals(320, grid.getWidth());
        // One line means "Documents" is not broken inside the word at this width.
        assertEquals(1, ((TextView) grid.findViewById(R.id.txtTitle)).getLineCount());
    }

    @Test
    public void saysWhenABookmarkedListCannotBeReached() throws Exception {
        bookmarkDocuments();
        TreeFragment tree = showTab(2);
        // Stopping the server before the tap makes loading the bookmarked list fail.
        server.stop();
        tap(tree, "Docs");
        waitUntil(() -> dialog(tree, 5) != null);
        // The dialog tagged 5 carries the site contents error in its arguments, and the tree stays
        // on screen.
        assertTrue(dialog(tree, 5).getArguments().toString().contains(activity.getString(R.string.error_retrieving_site_contents)));
        assertTrue(shown() instanceof TreeFragment);
    }
}
