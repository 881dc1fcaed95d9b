/*
 * End-to-end Robolectric tests of the list screen against a stub SharePoint server started fresh
 * for each test. Each test reaches a list as a user would: host puts a screen in a container
 * fragment, open taps the list in the site contents, and listIn waits for the list screen that the
 * container then shows. The remaining helpers drive rows, long-press menus, dialogs and forms by
 * clicking their views. Loads run as tasks on their own threads, so each step that starts one is
 * followed by until or waitFor, which spin the main looper until the screen's currentTask is null.
 * The static page size is changed by one test and restored in tearDown.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evravex.spconnect3.bookmarks.ListBookmark;
import com.evravex.spconnect3.bookmarks.RootNodeProvider;
import com.evravex.spconnect3.contacts.ContactsSyncManagementFragment;
import com.evravex.spconnect3.contacts.SyncedContactsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SpStubServer;

/** The list screen, opened from the site contents (or the favourites) in a tab's container. */
@RunWith(AppTestRunner.class)
public class DocumentFragmentTest {

    /**
     * Started in setUp and stopped in tearDown, so each test begins with the stub's initial lists
     * and items.
     */
    private SpStubServer server;
    private SiteConnection site;
    private AppCompatActivity activity;
    /**
     * Captured at construction so tearDown can restore the static page size that
     * pagesThroughAListAndRefreshes lowers to 2.
     */
    private final int pageSize = MyApp.pageSize;

    @Before
    public void setUp() throws Exception {
        server = SpStubServer.start();
        // Connection for user alice to the stub's site URL; this one object is passed to every
        // web-service call and to each screen's arguments.
        site = new SiteConnection(1, server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
        MyApp.removeClient(site);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        MyApp.pageSize = pageSize;
        server.stop();
    }

    /**
     * Takes the list collection from element 1 of the array getListCollection returns and matches
     * titles exactly; no match fails the test with the title as message.
     */
    private ListInfo list(String title) throws Exception {
        for (Object l : (List<?>) SpWebServiceUtil.getListCollection(site, site.url)[1])
            if (((ListInfo) l).title.equals(title))
                return (ListInfo) l;
        throw new AssertionError(title);
    }

    /** Opens the site's contents and taps the list there. */
    private DocumentFragment open(String title) throws Exception {
        // The container shows SiteContentsFragment for the site's root web, labelled Demo Site.
        Bundle args = new Bundle();
        args.putParcelable("Site", site);
        args.putParcelable("SPSite", new SubWeb("Demo Site", site.url));
        Fragment container = host(SiteContentsFragment.class, args);
        SiteContentsFragment contents = (SiteContentsFragment) shown(container);
        // Waits until the contents have loaded (no task running and an adapter set) before the
        // rows are scanned.
        until(() -> contents.currentTask == null && contents.listView.getAdapter() != null);
        ListView rows = contents.listView;
        // Each row holding a ListInfo with exactly this title is clicked; if none matches, listIn
        // fails after its 20-second deadline.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i) instanceof ListInfo && ((ListInfo) rows.getAdapter().getItem(i)).title.equals(title))
                rows.performItemClick(null, i, i);
        return listIn(container);
    }

    private Fragment host(Class<?> screen, Bundle args) {
        // Page index 0 is put into every screen's arguments before the container is built from
        // them.
        args.putInt("view_page_index", 0);
        FragmentContainerFragment container = FragmentContainerFragment.newInstance(screen.getName(), args);
        // commitNow replaces the activity's content at once, so callers such as open can look up
        // the shown child straight after this returns.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, container).commitNow();
        return container;
    }

    private Fragment shown(Fragment container) {
        // The screen on top is whatever fills the container's fragment_container; it changes with
        // each push or pop, so callers look it up again instead of keeping a reference.
        return container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs the main looper until the condition holds (tasks run on their own threads). */
    private void until(BooleanSupplier done) throws Exception {
        // Twenty-second deadline; the assertion fails the test instead of looping forever when a
        // task never finishes.
        long end = System.currentTimeMillis() + 20000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs queued main-thread work, then sleeps 20 ms so worker threads get
            // time to post their results.
            idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean());
        // One more idle after the condition holds runs any main-thread work posted alongside the
        // task's end.
        idle();
    }

    private void waitFor(DocumentFragment f) throws Exception {
        // A null currentTask is taken as the sign that the screen's last load, page or action has
        // finished.
        until(() -> f.currentTask == null);
    }

    /** The list screen the container shows, once loaded. */
    private DocumentFragment listIn(Fragment container) throws Exception {
        // Both the type and an idle task are required, because the container may still show the
        // previous screen, or a list screen whose first load is running.
        until(() -> shown(container) instanceof DocumentFragment && ((DocumentFragment) shown(container)).currentTask == null);
        return (DocumentFragment) shown(container);
    }

    /**
     * Collects the trimmed text of each visible TextView, depth first; visibility is checked only
     * on each TextView itself, so children of a hidden group are still collected.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static void assertShows(View view, String... texts) {
        // The failure message lists every visible text the view holds; order and extra texts do
        // not matter.
        assertTrue(texts(view).toString(), texts(view).containsAll(Arrays.asList(texts)));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment dialog(Fragment host, String tag) {
        return (DialogFragment) host.getFragmentManager().findFragmentByTag(tag);
    }

    private static int position(DocumentFragment f, String title) {
        // Matches either title or server URL, so rows can also be found by URL, as the discussion
        // test does for a reply; adding the header count turns an item index into a list-view
        // position.
        for (int i = 0; i < f.listItems.items.size(); i++)
            if (title.equals(f.listItems.items.get(i).title) || title.equals(f.listItems.items.get(i).serverUrl))
                return i + f.listView.getHeaderViewsCount();
        throw new AssertionError(title);
    }

    /** Opens the row's menu (long press) and picks the entry with this label. */
    private void contextAction(DocumentFragment f, String title, int label) {
        // Selecting the position scrolls its row into view; the child index is then the position
        // minus the first visible one, since the list view only has children for visible rows.
        f.listView.setSelection(position(f, title));
        idle();
        f.listView.getChildAt(position(f, title) - f.listView.getFirstVisiblePosition()).performLongClick();
        idle();
        // The long press opens an AlertDialog of entries, and each entry whose text equals the
        // label's string is clicked.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int e = 0; e < entries.getAdapter().getCount(); e++)
            if (entries.getAdapter().getItem(e).toString().equals(f.getString(label)))
                entries.performItemClick(null, e, 0);
        idle();
    }

    /** Fills the input after this label in the form and saves it; the list shows again. */
    private DocumentFragment saveForm(Fragment container, String label, String value) throws Exception {
        PropertiesFragment form = (PropertiesFragment) shown(container);
        ViewGroup layout = form.propertiesLayout;
        // A child of exactly class TextView is taken as a label, with a trailing " *" removed, and
        // the next child as its EditText; stopping one short keeps i + 1 a valid child.
        for (int i = 0; i < layout.getChildCount() - 1; i++)
            if (layout.getChildAt(i).getClass() == TextView.class && texts(layout.getChildAt(i)).get(0).replace(" *", "").equals(label))
                ((EditText) layout.getChildAt(i + 1)).setText(value);
        // Saving should return the container to the list screen, which listIn then waits for.
        form.getView().findViewById(R.id.btnSave).performClick();
        return listIn(container);
    }

    @Test
    public void showsTheItemsOfAListWithTheirViewFields() throws Exception {
        DocumentFragment tasks = open("Tasks");
        // The second expected text is one TextView holding two view fields, each as name, colon,
        // value on its own line.
        assertShows(tasks.listView, "Prepare the budget", "Task Status : In Progress\nAssigned To : Alice Archer", "Send invitations");
        // a link shows its description as title, its notes below
        assertShows(open("Links").listView, "Example home", "A placeholder site", "Team handbook");
        // an opened list is among the recent ones
        String recent = new RootNodeProvider(activity, RootNodeProvider.RootType.RECENT).getRoot().getChildren().toString();
        // The recent roots are compared through their toString, which is expected to hold each
        // opened list's title in parentheses.
        assertTrue(recent, recent.contains("(Tasks)") && recent.contains("(Links)"));
    }

    @Test
    public void pagesThroughAListAndRefreshes() throws Exception {
        // With pages of 2, the first load gives 2 issues and each click on more appends the next
        // page; after two clicks a fifth issue is present and the button is gone.
        MyApp.pageSize = 2;
        DocumentFragment issues = open("Issues");
        View more = issues.getView().findViewById(R.id.btnMore);
        assertEquals(2, issues.listItems.items.size());
        more.performClick();
        waitFor(issues);
        more.performClick();
        waitFor(issues);
        assertEquals("Archive old projects", issues.listItems.items.get(4).title);
        assertEquals(View.GONE, more.getVisibility());

        // Refresh starts again from the first page, so the count falls back to 2 and the more
        // button shows again.
        issues.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor(issues);
        assertEquals(2, issues.listItems.items.size());
        assertEquals(View.VISIBLE, more.getVisibility());
    }

    /** Picks the view at this position of the view chooser (0: the default view). */
    private void chooseView(DocumentFragment list, int position) throws Exception {
        // The chooser is a dialog fragment tagged ViewSelection; its spinner position picks the
        // view and the positive button applies it, which starts a reload.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.view));
        idle();
        AlertDialog chooser = (AlertDialog) dialog(list, "ViewSelection").getDialog();
        ((Spinner) chooser.findViewById(R.id.spinner_select_view)).setSelection(position);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(list);
    }

    @Test
    public void switchesViewsAndABookmarkOpensTheListInItsView() throws Exception {
        DocumentFragment tasks = open("Tasks");
        // Position 2 is the view the assertions call Active Tasks, holding 2 of the list's 3
        // tasks; its internal name is kept for the bookmark below.
        chooseView(tasks, 2);
        assertEquals(2, tasks.listItems.items.size());
        String active = tasks.currentView.name;
        // the list opens in it next time, until the default view is chosen
        tasks = open("Tasks");
        assertEquals("Active Tasks", tasks.currentView.displayName);
        chooseView(tasks, 0);
        assertEquals(3, tasks.listItems.items.size());

        // a list bookmark in the favourites tab opens the list in the bookmark's view
        SiteDatabase.getInstance().saveSite(site);
        new RootNodeProvider(activity, RootNodeProvider.RootType.FAVOURITES).getRoot()
                .appendChild(new ListBookmark(0, "Open tasks", "", site.id, site.url, tasks.spList.rootFolder, 107, null, active, -1, 0));
        Bundle args = new Bundle();
        args.putString("TreeType", "Favourites");
        Fragment tab = host(TreeFragment.class, args);
        TreeFragment tree = (TreeFragment) shown(tab);
        RecyclerView nodes = (RecyclerView) tree.getView().findViewById(R.id.recycler_view);
        // The recycler view fills after its data loads, so the test waits for an adapter and at
        // least one child before searching the nodes by title.
        until(() -> nodes.getAdapter() != null && nodes.getChildCount() > 0);
        int i = 0;
        while (!"Open tasks".equals(tree.nodes.get(i).title))
            i++;
        // Scrolling first makes a view holder exist for that position before it is clicked.
        nodes.scrollToPosition(i);
        idle();
        nodes.findViewHolderForAdapterPosition(i).itemView.performClick();
        // Clicking the bookmark pushes the list screen into the favourites container, opened
        // straight in the saved view.
        tasks = listIn(tab);
        assertEquals("Active Tasks", tasks.currentView.displayName);
        assertEquals(2, tasks.listItems.items.size());
    }

    @Test
    public void opensAnItemToViewAndToEdit() throws Exception {
        DocumentFragment issues = open("Issues");
        Fragment container = issues.getParentFragment();
        // A plain tap opens the item read-only in a form whose arguments carry the item; popping
        // the back stack returns to the list.
        issues.listView.performItemClick(null, position(issues, "Order new laptops"), 0);
        idle();
        Bundle form = shown(container).getArguments();
        assertTrue(form.getBoolean("Readonly"));
        assertEquals("Order new laptops", ((ListItem) form.getParcelable("ListItem")).title);
        container.getChildFragmentManager().popBackStackImmediate();

        // listIn fetches the list screen the container shows after the pop; Edit from the row's
        // menu opens the same form writable.
        contextAction(listIn(container), "Renew the domain", R.string.edit);
        assertFalse(shown(container).getArguments().getBoolean("Readonly"));
        issues = saveForm(container, "Title", "Renew the domain for 2 years");
        assertEquals("Renew the domain for 2 years", issues.listItems.items.get(3).title);
    }

    @Test
    public void addsAnItemAndAFolderThenRenamesAndDeletesThem() throws Exception {
        DocumentFragment issues = open("Issues");
        Fragment container = issues.getParentFragment();
        issues.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        issues = saveForm(container, "Title", "Fix the lift");
        // The new item is expected after the existing issues, at index 5.
        assertEquals("Fix the lift", issues.listItems.items.get(5).title);

        issues.onOptionsItemSelected(new RoboMenuItem(R.id.new_folder));
        // The new-folder form gets a content type id beginning 0x0120, the SharePoint folder
        // content type.
        assertTrue(shown(container).getArguments().getString("ContentTypeID").startsWith("0x0120"));
        issues = saveForm(container, "Name", "Archive");
        // A folder row shows only its name and a no items line.
        assertEquals("[Archive, no items]", texts(issues.listView.getAdapter().getView(position(issues, "Archive"), null, issues.listView)).toString());

        contextAction(issues, "Archive", R.string.rename);
        // The rename prompt is the dialog tagged 30, and the new name goes into its txtPassword
        // input.
        AlertDialog prompt = (AlertDialog) dialog(issues, "30").getDialog();
        ((EditText) prompt.findViewById(R.id.txtPassword)).setText("Old issues");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(issues);
        // The renamed folder sits at position 6; after Fix the lift is deleted it is at 5, which
        // shows the deleted item came before it.
        assertEquals(6, position(issues, "Old issues"));

        contextAction(issues, "Fix the lift", R.string.delete);
        ((AlertDialog) dialog(issues, "3").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(issues);
        assertEquals(issues.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(5, position(issues, "Old issues"));
    }

    @Test
    public void showsTheTopicsOfADiscussionAndTheRepliesOfATopic() throws Exception {
        DocumentFragment board = open("Team Discussion");
        Fragment container = board.getParentFragment();
        assertShows(board.listView, "Where do we meet", "Bob Baker", "Replies: 1", "Which room suits the weekly sync?");
        // a topic with replies is not deleted
        contextAction(board, "Where do we meet", R.string.delete);
        assertEquals(String.format(board.getString(R.string.folder_cannot_be_deleted), board.listItems.items.get(0).serverUrl),
                dialog(board, "5").getArguments().getString("message"));

        // Tapping a topic pushes its replies as another list screen in the same container, with
        // one header row and the topic's path as subtitle.
        board.listView.performItemClick(null, 0, 0);
        DocumentFragment topic = listIn(container);
        assertEquals(1, topic.listView.getHeaderViewsCount());
        assertEquals("/sites/demo/Lists/Team Discussion/Where do we meet", topic.getSubtitle());
        assertShows(topic.listView, "Where do we meet", "Alice Archer", "Room 2 has the screen.");
        // a reply's menu, below the topic's header row, edits that reply
        ListItem reply = topic.listItems.items.get(0);
        // The reply is found by its server URL, and position adds the header row, so the long
        // press lands on the reply, not on the header.
        contextAction(topic, reply.serverUrl, R.string.edit);
        assertEquals(reply.serverUrl, ((ListItem) shown(container).getArguments().getParcelable("ListItem")).serverUrl);
        container.getChildFragmentManager().popBackStackImmediate();
        // a reply goes to the topic's thread
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Bundle form = shown(container).getArguments();
        assertEquals("Where do we meet", form.getBundle("Params").getString("ParentSubject"));
        assertTrue(form.getString("ContentTypeID").startsWith("0x0107"));
        topic = saveForm(container, "Body", "Room 3 is free too.");
        assertShows(topic.listView, "Room 2 has the screen.", "Room 3 is free too.");
    }

    @Test
    public void searchesTheListAndOpensAResult() throws Exception {
        // a server of version 14 is asked through search.asmx, one of 15 through the REST search
        SiteDatabase.getInstance().saveSite(site);
        for (int version : new int[] { 14, 15 }) {
            SiteDatabase.getInstance().setSharePointVersion(version, site.id);
            DocumentFragment issues = open("Issues");
            MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
            // The search view is the action view of the activity's search menu item; submitting
            // the query starts a search task.
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("laptops", true);
            waitFor(issues);
            // Child 1 of the switcher is the results list, shown in place of the item list.
            assertEquals(1, ((ViewSwitcher) issues.getView().findViewById(R.id.ViewSwitcher1)).getDisplayedChild());
            assertEquals(1, issues.searchResults.size());
            ListView results = (ListView) issues.getView().findViewById(R.id.list2);
            assertShows(results, "Order new laptops");

            // A tapped result is loaded by a task before its form opens, hence the wait.
            results.performItemClick(null, 0, 0);
            waitFor(issues);
            Bundle form = shown(issues.getParentFragment()).getArguments();
            assertEquals("Order new laptops", ((ListItem) form.getParcelable("ListItem")).title);
        }
    }

    @Test
    public void aContactsListOpensItsContactsSyncWhichOpensTheList() throws Exception {
        // The store is cleared for this list and given one entry titled Demo contacts, which the
        // sync screen must show as its title.
        SyncedContactsStore.getInstance().deleteForList(site.id, list("Contacts").rootFolder);
        SyncedContactsStore.getInstance().insertContact(site.id, list("Contacts").rootFolder, 1, "Demo contacts", 540, 1020, 60, 240, 0);
        DocumentFragment contacts = open("Contacts");
        Fragment container = contacts.getParentFragment();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The options menu is read from the activity after the list screen has set it up.
        assertTrue(menu.findItem(R.id.contacts_sync).isVisible());
        contacts.onOptionsItemSelected(menu.findItem(R.id.contacts_sync));
        idle();
        ContactsSyncManagementFragment sync = (ContactsSyncManagementFragment) shown(container);
        assertEquals("Demo contacts", sync.getTitle());
        // its list row opens the list
        ((ListView) sync.getView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        assertEquals(3, listIn(container).listItems.items.size());
        // other lists do not offer it
        open("Issues");
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.contacts_sync).isVisible());
    }

    @Test
    public void addsAnItemToTheFavourites() throws Exception {
        DocumentFragment issues = open("Issues");
        contextAction(issues, "Order new laptops", R.string.add_to_favourites);
        // The dialog is found by tag in the list screen's fragment manager; its toolbar action
        // saves the favourite.
        AddToFavouritesDialogFragment add = (AddToFavouritesDialogFragment) dialog(issues, "add_to_favourites_dialog");
        ((Toolbar) add.getView().findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.add_favourites, 0);
        // idleFor advances the looper clock by 200 ms, so work posted with a delay up to that also
        // runs before the favourites are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        String saved = new RootNodeProvider(activity, RootNodeProvider.RootType.FAVOURITES).getRoot().getChildren().toString();
        assertTrue(saved, saved.contains("(Order new laptops)"));
    }

    @Test
    public void failuresAreShownWithTheServersAnswer() throws Exception {
        // the list is gone when its items are asked for, then when it is refreshed
        DocumentFragment f = open("Issues");
        // With the root folder replaced, loadItems(false) fails with the dialog tagged 5, whose
        // message holds the server's error code, while loadItems(true) fails earlier, with the
        // Error initializing list title.
        f.spList.rootFolder = "{00000000-0000-0000-0000-000000000000}";
        f.loadItems(false);
        waitFor(f);
        Bundle message = dialog(f, "5").getArguments();
        assertEquals(f.getString(R.string.error_retrieving_list_items_title), message.getString("title"));
        assertTrue(message.getString("message"), message.getString("message").contains("Error code: 0x82000006"));
        f.loadItems(true);
        waitFor(f);
        assertEquals("Error initializing list", dialog(f, "5").getArguments().getString("title"));
    }
}
