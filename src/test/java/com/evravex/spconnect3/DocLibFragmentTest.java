/*
 * Robolectric tests drive DocLibFragment against a local stub SharePoint server: each test starts
 * the server, opens a library by title inside a container fragment on a bare activity, then clicks
 * rows, menus and dialogs and checks both the screen and what the server or the device now holds.
 * The helpers share the server, site and activity fields set up before each test. Dialogs are
 * found by their fragment tag in the fragment's own manager, and rows are found by their file name
 * in docListState.items. Loading, uploads and downloads run as background tasks, so steps wait
 * through waitUntil, which pumps the main looper until asyncTask is cleared or another condition
 * holds. Many checks read files back over HTTP, or from the temp and local-store directories, to
 * prove an action reached the server or the disk.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.SpStubServer;

@RunWith(AppTestRunner.class)
public class DocLibFragmentTest {

    /**
     * The stub server behind the site; get reads files straight from it to confirm uploads and
     * edits.
     */
    private SpStubServer server;
    /**
     * The connection every server call in the tests goes through; its id 1 also keys per-site
     * settings such as the display property count read back from ListTable.
     */
    private SiteConnection site;
    /**
     * A bare activity: library containers are added to its content view, and its shadow records
     * started activities, results and the options menu.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so deletes, uploads and check-outs made by one test are not
        // seen by the next.
        server = SpStubServer.start();
        site = new SiteConnection(1, server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
        MyApp.removeClient(site);
        // setup() takes the activity through create, start and resume, so fragments can be
        // committed at once with commitNow.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looks the list up by title in the server's list collection, whose lists sit in element 1 of
     * the returned array; an unknown title fails the test with an AssertionError carrying that
     * title.
     */
    private ListInfo list(String title) throws Exception {
        @SuppressWarnings("unchecked")
        List<ListInfo> lists = (List<ListInfo>) SpWebServiceUtil.getListCollection(site, site.url)[1];
        for (ListInfo l : lists)
            if (l.title.equals(title))
                return l;
        throw new AssertionError(title);
    }

    /** Opens the library as the site contents screen does: in a container on a page. */
    private DocLibFragment open(String title) throws Exception {
        // Mode 0 with no shared URIs is plain browsing.
        return open(title, 0, null);
    }

    /**
     * Builds the arguments DocLibFragment reads, wraps the fragment in a FragmentContainerFragment
     * and adds that to the activity's content view; shared may be null when nothing is being
     * copied in.
     */
    private DocLibFragment open(String title, int mode, ArrayList<Uri> shared) throws Exception {
        Bundle args = new Bundle();
        args.putInt("view_page_index", 0);
        args.putInt("mode", mode);
        args.putParcelableArrayList("CopyToUri", shared);
        args.putParcelable("Site", site);
        args.putString("SiteUrl", site.url);
        args.putParcelable("SPList", list(title));
        FragmentContainerFragment container = FragmentContainerFragment.newInstance(DocLibFragment.class.getName(), args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, container).commitNow();
        // The library is the container's child, not a fragment of the activity, so it is fetched
        // through the container.
        final DocLibFragment fragment = shown(container);
        // Loading is asynchronous: this waits until no task runs and at least one row has arrived,
        // so callers can use rows and views straight away.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.asyncTask == null && !fragment.docListState.items.isEmpty();
            }
        });
        return fragment;
    }

    /**
     * Returns whatever sits in the container now; this changes when a folder or a form opens in
     * the same container, so callers look it up again instead of keeping an old reference.
     */
    private DocLibFragment shown(Fragment container) {
        return (DocLibFragment) container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Polls for up to 20 seconds; each pass idles the main looper so results posted by background
     * threads are delivered, then sleeps 20 ms to give those threads time. The final idle runs
     * anything posted by the step that made the condition true.
     */
    private void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects, depth first in layout order, the text of TextViews whose own visibility is
     * VISIBLE. Only each view's own flag is checked, so a visible TextView inside a hidden parent
     * is still collected.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void opensTheDocumentLibraryAndAFolder() throws Exception {
        DocLibFragment lib = open("Documents");
        ListView list = (ListView) lib.getView().findViewById(R.id.list1);
        List<String> shown = texts(list, new ArrayList<String>());
        // The root holds four rows: the Reports folder with its item count, three files, and
        // Plan.txt's checked-out-by label.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Reports", "2 items", "Welcome.txt", "Budget.csv", "Plan.txt", "(Bob Baker)")));
        // With the default display settings, a file row's summary starts with its name.
        String summary = ((TextView) rowOf(lib, "Welcome.txt").findViewById(R.id.txtModifiedTime)).getText().toString();
        assertTrue(summary, summary.startsWith("Name : Welcome.txt"));

        // tap the folder: its contents open in a new screen of the same container
        final Fragment container = lib.getParentFragment();
        // The index in docListState.items is used as the ListView position; the clicked view is
        // null.
        list.performItemClick(null, position(lib, "Reports"), 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The folder opens as a new fragment in the same container, so the shown fragment
                // is looked up on each poll.
                DocLibFragment f = shown(container);
                return f.asyncTask == null && !f.docListState.items.isEmpty();
            }
        });
        DocLibFragment folder = shown(container);
        shown = texts(folder.getView().findViewById(R.id.list1), new ArrayList<String>());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Q1 Report.txt", "Q2 Report.txt")));
        assertEquals(2, folder.docListState.items.size());
        // the action bar shows the library's title, and the folder under it
        assertEquals("Documents", activity.getSupportActionBar().getTitle());
        assertEquals("Reports", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void downloadsAFileAndOpensItInAViewer() throws Exception {
        // The helper leaves the upload offer (tag "18") open; accepting it uploads the edited
        // copy.
        final DocLibFragment lib = openAndEditInViewer();
        positive(lib, "18");
        // Once the upload succeeds the temp copy is expected to be removed, so its absence is what
        // the wait looks for.
        final File temp = new File(MyApp.getTempDir(), "Welcome.txt");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lib.asyncTask == null && !temp.exists();
            }
        });
        assertEquals("edited in the viewer", get(lib.spList.webUrl + "/Welcome.txt"));
    }

    @Test
    public void anEditedFileWhoseUploadFailsIsKept() throws Exception {
        final DocLibFragment lib = openAndEditInViewer();
        // With the server stopped before the offer is accepted, the upload fails.
        server.stop();
        positive(lib, "18");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lib.asyncTask == null;
            }
        });
        // After the failed upload the temp copy still holds the edit.
        assertEquals("edited in the viewer", read(new File(MyApp.getTempDir(), "Welcome.txt")));
    }

    @Test
    public void aFileGoneFromTheServerIsReportedNotOpened() throws Exception {
        deviceStorage(activity);
        final DocLibFragment lib = open("Documents");
        // Deletes the item on the server behind the fragment's back: the row is still shown, but
        // downloading it fails.
        SpWebServiceUtil.deleteListItem(site, lib.spList.rootFolder, site.url, null, item(lib, "Welcome.txt").itemId);
        // tried twice: the failed downloads leave the site's connections free
        for (int i = 0; i < 2; i++) {
            ((ListView) lib.getView().findViewById(R.id.list1)).performItemClick(null, position(lib, "Welcome.txt"), 0);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return dialog(lib, "5") != null;
                }
            });
            // The failure shows as the message dialog tagged "5", titled with doc_read_error.
            assertEquals(lib.getString(R.string.doc_read_error), dialog(lib, "5").getArguments().getString("title"));
            // Dismissed so the next round's wait finds no dialog until a new error appears.
            dialog(lib, "5").dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Four rows minus the deleted file gives 3; reaching that proves the refresh request still
        // gets through after both failures.
        lib.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitForItems(lib, 3);
    }

    /** Opens Welcome.txt in a viewer that saves an edit, and comes back to the upload offer. */
    private DocLibFragment openAndEditInViewer() throws Exception {
        // The download needs mounted storage, granted permissions and the txt type mapping.
        deviceStorage(activity);
        // a text viewer on the device
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        final DocLibFragment lib = open("Documents");
        ListView list = (ListView) lib.getView().findViewById(R.id.list1);
        // The tap downloads the file first and only then starts the viewer for a result, so the
        // start is awaited.
        list.performItemClick(null, position(lib, "Welcome.txt"), 0);
        final ShadowActivity shadow = shadowOf(activity);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
        // The viewer is handed the downloaded copy in the temp directory under the file's own
        // name.
        File file = new File(started.getData().getPath());
        assertEquals(new File(MyApp.getTempDir(), "Welcome.txt"), file);
        assertTrue(read(file).startsWith("Welcome to the demo site."));

        // the viewer saved an edit: back in the library the edit is offered for upload
        org.apache.commons.io.FileUtils.writeStringToFile(file, "edited in the viewer", "UTF-8");
        // Pushing the modified time 5 seconds ahead keeps it later than the time the download
        // wrote the file, even where file times are coarse.
        file.setLastModified(System.currentTimeMillis() + 5000);
        // The result is RESULT_CANCELED, so the upload offer comes from the changed file, not from
        // the result code.
        shadow.receiveResult(started, android.app.Activity.RESULT_CANCELED, null);
        // idleFor also runs messages posted with a delay of up to 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dialog(lib, "18") != null;
            }
        });
        return lib;
    }

    @Test
    public void uploadsALocalFileIntoTheLibrary() throws Exception {
        deviceStorage(activity);
        // The file is put in the local store so the file browser of the upload flow lists it.
        File local = new File(MyApp.getLocalStoreDir(), "Notes.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(local, "notes from the phone", "UTF-8");

        final DocLibFragment lib = open("Documents");
        upload(lib, local);
        // Four rows plus the upload gives 5.
        waitForItems(lib, 5);
        assertTrue(texts(lib.getView(), new ArrayList<String>()).contains("Notes.txt"));
        assertEquals("notes from the phone", get(lib.spList.webUrl + "/Notes.txt"));
    }

    /** Upload, then "local files", then the file in the file picker, then the confirmation. */
    private void upload(DocLibFragment lib, File local) {
        lib.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog(lib, "22").getDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        FileBrowser browser = (FileBrowser) dialog(lib, "17");
        ListView files = (ListView) browser.getView().findViewById(R.id.list);
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (files.getAdapter().getItem(i).equals(local))
                files.performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the confirmation asks for the version comments (the library keeps versions)
        AlertDialog confirm = (AlertDialog) dialog(lib, "2").getDialog();
        ((TextView) confirm.findViewById(R.id.txtComments)).setText("first draft");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aFileUploadedWithARequiredFieldEmptyOpensTheFormAndLeavingItChecksTheFileIn() throws Exception {
        deviceStorage(activity);
        File local = new File(MyApp.getLocalStoreDir(), "Travel.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(local, "Book trips a month ahead.", "UTF-8");
        // Uploaded into Policies, whose required field is left empty by the upload.
        final DocLibFragment lib = open("Policies");
        final Fragment container = lib.getParentFragment();
        upload(lib, local);
        // The properties form replaces the library in the same container after the upload.
        waitUntil(() -> container.getChildFragmentManager().findFragmentById(R.id.fragment_container) instanceof PropertiesFragment);
        PropertiesFragment form = (PropertiesFragment) container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Because the file is still checked out, the form's save button reads as check in.
        assertEquals(lib.getString(R.string.checkin), ((TextView) form.getView().findViewById(R.id.btnSave)).getText().toString());
        form.getView().findViewById(R.id.btnCancel).performClick();
        // Cancelling returns the container to the same library instance, which then reloads.
        waitUntil(() -> container.getChildFragmentManager().findFragmentById(R.id.fragment_container) == lib && lib.asyncTask == null);
        // Leaving the form checks the file in, so nobody holds it, and the content reached the
        // server.
        assertEquals(null, item(lib, "Travel.txt").checkedOutUserId);
        assertEquals("Book trips a month ahead.", get(lib.spList.webUrl + "/Travel.txt"));
    }

    @Test
    public void uploadsAPhotoAndAVideoFromTheCamera() throws Exception {
        deviceStorage(activity);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Camera");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        // One camera activity answers both the photo and the video capture actions.
        for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE }) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
        final DocLibFragment lib = open("Documents");
        // Upload, then "Take photo" (choice 2) or "Take video" (choice 3); the camera writes to the URI it was given
        for (int choice = 2; choice <= 3; choice++) {
            lib.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) dialog(lib, "22").getDialog()).getListView().performItemClick(null, choice, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivityForResult also removes the intent, so each round sees its own
            // capture request.
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The output URI may be a file: or a content: URI; the fake camera writes through
            // whichever it gets.
            java.io.OutputStream out = "file".equals(output.getScheme()) ? new java.io.FileOutputStream(output.getPath())
                    : activity.getContentResolver().openOutputStream(output);
            out.write(("taken " + choice).getBytes("UTF-8"));
            out.close();
            // An OK result with an empty intent; the captured data is what was written to the
            // output URI.
            shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            // The upload confirmation (tag "2") is accepted for the captured file.
            positive(lib, "2");
            waitForItems(lib, 3 + choice);
            // The uploaded file takes the last path segment of the output URI as its name.
            assertEquals("taken " + choice, get(lib.spList.webUrl + "/" + output.getLastPathSegment()));
        }
    }

    @Test
    public void checksOutUndoesAndChecksInAFile() throws Exception {
        final DocLibFragment lib = open("Documents");
        contextAction(lib, "Budget.csv", lib.getString(R.string.checkout));
        // After check-out the row shows this site's user, id "1", as the holder.
        waitForCheckOut(lib, "1");
        assertTrue(texts(lib.getView(), new ArrayList<String>()).contains("(Alice Archer)"));

        contextAction(lib, "Budget.csv", lib.getString(R.string.undo_checkout));
        waitForCheckOut(lib, null);

        contextAction(lib, "Budget.csv", lib.getString(R.string.checkout));
        waitForCheckOut(lib, "1");
        contextAction(lib, "Budget.csv", lib.getString(R.string.checkin));
        // Check-in asks for comments in the dialog tagged "14".
        AlertDialog confirm = (AlertDialog) dialog(lib, "14").getDialog();
        ((TextView) confirm.findViewById(R.id.txtComments)).setText("numbers for March");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCheckOut(lib, null);
        // The check-in comment is read back from the server's raw list XML, filtered by file name,
        // where it appears as the ows_CheckinComment attribute.
        String row = SpWebServiceUtil.getListItemsXml(site, lib.spList.rootFolder, site.url, Arrays.asList("FileLeafRef", "CheckinComment"),
                "<Where><Eq><FieldRef Name='FileLeafRef'/><Value Type='File'>Budget.csv</Value></Eq></Where>");
        assertTrue(row, row.contains("ows_CheckinComment=\"numbers for March\""));

        // a file someone else has checked out: the server refuses, the screen says why
        contextAction(lib, "Plan.txt", lib.getString(R.string.undo_checkout));
        // The refused undo still ends its task, and the server's message is shown in dialog "5".
        waitForList(lib);
        Bundle message = dialog(lib, "5").getArguments();
        assertEquals("Error", message.getString("title"));
        assertTrue(message.getString("message"), message.getString("message").contains("checked out for editing by Bob Baker"));
        // The refusal leaves Plan.txt checked out to user "2".
        assertEquals("2", item(lib, "Plan.txt").checkedOutUserId);
    }

    @Test
    public void renamesAndDeletesAFile() throws Exception {
        final DocLibFragment lib = open("Documents");
        contextAction(lib, "Welcome.txt", lib.getString(R.string.rename));
        // The rename prompt (tag "30") reuses an edit field with id txtPassword and shows the name
        // without its extension; the extension is put back, so "Hello" becomes Hello.txt.
        AlertDialog prompt = (AlertDialog) dialog(lib, "30").getDialog();
        EditText name = (EditText) prompt.findViewById(R.id.txtPassword);
        assertEquals("Welcome", name.getText().toString());
        name.setText("Hello");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the rename and the reload after it are two tasks: wait for the reloaded rows
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lib.asyncTask == null && texts(lib.getView(), new ArrayList<String>()).contains("Hello.txt");
            }
        });

        contextAction(lib, "Hello.txt", lib.getString(R.string.delete));
        // Delete asks first in dialog "3".
        positive(lib, "3");
        waitForItems(lib, 3);
        List<String> shown = texts(lib.getView(), new ArrayList<String>());
        assertTrue(shown.toString(), !shown.contains("Hello.txt") && shown.contains("Budget.csv"));

        // a folder with files in it is not deleted, and no confirmation is asked
        contextAction(lib, "Reports", lib.getString(R.string.delete));
        // The message is folder_cannot_be_deleted formatted with the folder's name.
        assertEquals(String.format(lib.getString(R.string.folder_cannot_be_deleted), "Reports"),
                dialog(lib, "5").getArguments().getString("message"));
        assertEquals(null, dialog(lib, "3"));
    }

    @Test
    public void showsAPictureLibraryAsAGridOfThumbnails() throws Exception {
        DocLibFragment lib = open("Pictures");
        final RecyclerView grid = (RecyclerView) lib.getView().findViewById(R.id.recycler_view);
        // Pictures show in a two-column grid instead of the list.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Thumbnails load in the background; this waits until the first two grid cells hold
        // bitmaps.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < 2; i++) {
                    ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.imgThumbnail);
                    if (!(thumbnail.getDrawable() instanceof BitmapDrawable))
                        return false;
                }
                return true;
            }
        });
        List<String> shown = texts(grid, new ArrayList<String>());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Sunrise", "Lake")));
        // The adapter holds three entries, while only the two picture titles are checked among the
        // texts.
        assertEquals(3, grid.getAdapter().getItemCount());

        // a long press opens the menu of the pressed picture
        int lake = position(lib, "lake.png");
        grid.getChildAt(lake).performLongClick();
        pick(lib.getString(R.string.checkout));
        waitForList(lib);
        // Only the pressed picture is checked out.
        assertEquals("1", item(lib, "lake.png").checkedOutUserId);
        assertEquals(null, item(lib, "sunrise.png").checkedOutUserId);
    }

    @Test
    public void aMissingThumbnailLeavesTheSiteSessionUsable() throws Exception {
        // The fetcher is called off the main thread, the way a background loader would call it.
        final HttpStreamFetcher fetcher = new HttpStreamFetcher(activity);
        final InputStream[] image = new InputStream[1];
        Thread fetch = new Thread(() -> {
            try {
                for (int i = 0; i < 3; i++)
                    assertNull(fetcher.getStreamFromNetwork(site.url + "/Pictures/missing.png", site));
                // Three failed fetches come first, then one that must succeed.
                image[0] = fetcher.getStreamFromNetwork(site.url + "/Pictures/lake.png", site);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // a connection left taken hangs the next request
        fetch.setDaemon(true);
        fetch.start();
        // After 20 seconds the wait ends and a hung fetch shows as a null image.
        fetch.join(20000);
        assertNotNull(image[0]);
        image[0].close();
    }

    @Test
    public void searchesTheLibrary() throws Exception {
        final DocLibFragment lib = open("Documents");
        ViewSwitcher pages = search(lib, "quarter");
        String shown = texts(lib.getView().findViewById(R.id.list2), new ArrayList<String>()).toString();
        // Two files in the library match the words; results show on the second page, in list2.
        assertEquals(2, lib.searchResults.size());
        assertTrue(shown, shown.contains("Q1") && shown.contains("Q2") && !shown.contains("Welcome"));

        lib.getView().findViewById(R.id.btnCloseSearch).performClick();
        // Closing the search returns to page 0, the library rows.
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void aPictureFoundBySearchOpensItsMenu() throws Exception {
        DocLibFragment lib = open("Pictures");
        search(lib, "lake");
        // A picture's search result points at its display form by item id.
        assertTrue(lib.searchResults.get(0).path, lib.searchResults.get(0).path.endsWith("/Forms/DispForm.aspx?ID=2"));
        ListView results = (ListView) lib.getView().findViewById(R.id.list2);
        shadowOf(Looper.getMainLooper()).idle();
        // The long press on the first result opens a dialog.
        results.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    /** Searches the library for the words; the search results page shows. */
    private ViewSwitcher search(final DocLibFragment lib, String words) throws Exception {
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(words, true);
        final ViewSwitcher pages = (ViewSwitcher) lib.getView().findViewById(R.id.ViewSwitcher1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lib.asyncTask == null && pages.getDisplayedChild() == 1;
            }
        });
        return pages;
    }

    @Test
    public void loadsTheNextPageChoosesTheFieldCountAndRefreshes() throws Exception {
        // With pages of 2 the first load shows 2 of the 4 rows, and More loads the rest.
        MyApp.pageSize = 2;
        try {
            final DocLibFragment lib = open("Documents");
            Button more = (Button) lib.getView().findViewById(R.id.btnMore);
            assertEquals(2, lib.docListState.items.size());
            assertEquals(View.VISIBLE, more.getVisibility());
            more.performClick();
            waitForItems(lib, 4);
            // Once every row is loaded, More hides.
            assertEquals(View.GONE, more.getVisibility());
        } finally {
            // pageSize is static, so it is set back to 30 even when a check fails, before later
            // opens.
            MyApp.pageSize = 30;
        }
        final DocLibFragment lib = open("Documents");
        // the view dialog: default view, one summary line
        lib.onOptionsItemSelected(new RoboMenuItem(R.id.view));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog views = (AlertDialog) dialog(lib, "ViewSelection").getDialog();
        ((Spinner) views.findViewById(R.id.spinner_select_view_count)).setSelection(1);
        views.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the rows are drawn again with one summary line
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                if (lib.asyncTask != null)
                    return false;
                String summary = ((TextView) rowOf(lib, "Budget.csv").findViewById(R.id.txtModifiedTime)).getText().toString();
                // A non-empty summary with no line break is taken as one line.
                return !summary.isEmpty() && !summary.contains("\n");
            }
        });
        // The choice is stored per site id and list root folder.
        assertEquals(1, ListTable.getInstance().getDisplayPropertiesCount(site.id, lib.spList.rootFolder));

        // refresh: a file added on the server meanwhile shows up
        SpWebServiceUtil.createFolder(site, site.url, lib.spList.rootFolder, lib.spList.webUrl, "Archive");
        lib.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitForItems(lib, 5);
        assertTrue(texts(lib.getView(), new ArrayList<String>()).contains("Archive"));
    }

    @Test
    public void savesAFileToTheLocalStoreAndToTheLastFolderChosen() throws Exception {
        deviceStorage(activity);
        File work = new File(MyApp.getLocalStoreDir(), "Work");
        work.mkdirs();
        final DocLibFragment lib = open("Documents");
        contextAction(lib, "Budget.csv", lib.getString(R.string.save_local_store));
        // The save action opens the folder picker at the local store root; accepting there copies
        // the file to the root.
        FolderPickerDialogFragment picker = (FolderPickerDialogFragment) dialog(lib, "FolderPickerDiaglog");
        assertEquals(MyApp.getLocalStoreDir(), picker.currentFolder);
        picker.getView().findViewById(R.id.btnOK).performClick();
        waitForList(lib);
        assertTrue(new File(MyApp.getLocalStoreDir(), "Budget.csv").exists());
        // Success is reported with a toast.
        assertEquals(lib.getString(R.string.copy_succeeded), ShadowToast.getTextOfLatestToast());

        // a local folder: the picker goes into "Work", and the next time starts there
        contextAction(lib, "Plan.txt", lib.getString(R.string.save_local_folder));
        picker = (FolderPickerDialogFragment) dialog(lib, "FolderPickerDiaglog");
        ListView folders = (ListView) picker.getView().findViewById(R.id.list);
        // Clicking the Work entry, found in picker.entries, moves the picker into that folder.
        folders.performItemClick(null, picker.entries.indexOf(work), 0);
        picker.getView().findViewById(R.id.btnOK).performClick();
        waitForList(lib);
        File plan = new File(work, "Plan.txt");
        assertTrue(read(plan).startsWith("Plan for the spring"));
        // A local change, so the later copy can show whether the file was replaced.
        org.apache.commons.io.FileUtils.writeStringToFile(plan, "local edit", "UTF-8");

        contextAction(lib, "Plan.txt", lib.getString(R.string.save_local_folder));
        picker = (FolderPickerDialogFragment) dialog(lib, "FolderPickerDiaglog");
        // The picker starts in the folder chosen last time.
        assertEquals(work, picker.currentFolder);
        picker.getView().findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the file is there already: replaced only once confirmed
        assertEquals("local edit", read(plan));
        positive(lib, "6");
        waitForList(lib);
        // After confirming, the server copy replaces the local edit.
        assertTrue(read(plan).startsWith("Plan for the spring"));
    }

    @Test
    public void mailsAFileAndALink() throws Exception {
        deviceStorage(activity);
        final DocLibFragment lib = open("Documents");
        final ShadowActivity shadow = shadowOf(activity);
        // Mailing a file downloads it first, so the started activity is awaited.
        contextAction(lib, "Welcome.txt", lib.getString(R.string.email_file));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Welcome.txt", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is the temp copy of the file.
        assertEquals(Uri.fromFile(new File(MyApp.getTempDir(), "Welcome.txt")), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        contextAction(lib, "Welcome.txt", lib.getString(R.string.email_file_link));
        // The link mail needs no download and starts at once.
        mail = shadow.getNextStartedActivity();
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the file's absolute URL and the app's signature text.
        assertTrue(body, body.contains(item(lib, "Welcome.txt").encodedAbsUrl) && body.contains(lib.getString(R.string.sent_via_spconnect)));
    }

    @Test
    public void exportsAFolderToTheLocalStore() throws Exception {
        deviceStorage(activity);
        final DocLibFragment lib = open("Documents");
        final Fragment container = lib.getParentFragment();
        for (int round = 0; round < 2; round++) {
            // Action 35 on the folder starts an export that opens a DownloadFilesFragment in the
            // same container.
            lib.performItemAction(item(lib, "Reports"), 35);
            // on mobile data the export asks first
            shadowOf(Looper.getMainLooper()).idle();
            positive(lib, "38");
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    Fragment f = container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
                    // The export is done once its status lines include the end of synchronization.
                    return f instanceof DownloadFilesFragment && ((DownloadFilesFragment) f).statusMessages != null
                            && ((DownloadFilesFragment) f).statusMessages.contains("End Synchronization");
                }
            });
            DownloadFilesFragment export = (DownloadFilesFragment) container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
            // the second time nothing changed on the server
            assertTrue(export.statusMessages.toString(), export.statusMessages.contains(round == 0 ? "Checked = 2, Updated = 2" : "Checked = 2, Updated = 0"));
            // Pops the export screen so the next round starts from the library again.
            container.getChildFragmentManager().popBackStackImmediate();
        }
        // The export recreates the library and folder path under the local store.
        File q1 = new File(MyApp.getLocalStoreDir(), "Documents/Reports/Q1 Report.txt");
        assertTrue(read(q1).startsWith("Revenue grew"));
    }

    @Test
    public void picksAPictureAsAnIcon() throws Exception {
        deviceStorage(activity);
        final String[] picked = new String[1];
        // Receives the picked URL through the callback and is set as the target of the dialog.
        Fragment chooser = new XmlCallbackFragment(picked);
        activity.getSupportFragmentManager().beginTransaction().add(chooser, "chooser").commitNow();
        Bundle args = new Bundle();
        args.putInt("view_page_index", 99);
        // Mode 4 opens the library for picking; a plain click on a picture picks it instead of
        // opening it.
        args.putInt("mode", 4);
        args.putParcelable("Site", site);
        args.putString("SiteUrl", site.url);
        args.putParcelable("SPList", list("Pictures"));
        // The library runs inside a dialog container this time; its fragment is that dialog's
        // child.
        final ContainerDialogFragment box = ContainerDialogFragment.newInstance(DocLibFragment.class.getName(), args, "select_icon");
        box.setTargetFragment(chooser, 0);
        box.show(activity.getSupportFragmentManager(), "select_icon_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        final DocLibFragment lib = (DocLibFragment) box.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lib.asyncTask == null && !lib.docListState.items.isEmpty();
            }
        });
        RecyclerView grid = (RecyclerView) lib.getView().findViewById(R.id.recycler_view);
        grid.getChildAt(position(lib, "lake.png")).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the URL arrived and the dialog went away.
                return picked[0] != null && !box.isAdded();
            }
        });
        assertEquals(item(lib, "lake.png").encodedAbsUrl, picked[0]);
        // The picture is also saved as an icon under the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "icons/lake.png").length() > 0);
    }

    /**
     * Stores the URL passed to onResult in the array shared with the test, which polls it.
     */
    public static class XmlCallbackFragment extends Fragment implements XmlCallback {
        final String[] picked;

        public XmlCallbackFragment(String[] picked) {
            this.picked = picked;
        }
        public void onResult(String url) {
            picked[0] = url;
        }
    }

    /**
     * Clicks the positive button of the dialog with this tag in the fragment's manager.
     */
    private void positive(DocLibFragment lib, String tag) {
        ((AlertDialog) dialog(lib, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads the whole file as text through the app's FileUtils.
     */
    private static String read(File file) throws Exception {
        return FileUtils.readStream(new java.io.FileInputStream(file));
    }

    /**
     * Waits until no task runs and exactly count rows are loaded.
     */
    private void waitForItems(final DocLibFragment lib, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lib.asyncTask == null && lib.docListState.items.size() == count;
            }
        });
    }

    /**
     * A ListView has children only for visible rows, so the child index is the position minus the
     * first visible position; a row scrolled out of view gives null.
     */
    private View rowOf(DocLibFragment lib, String name) {
        ListView list = (ListView) lib.getView().findViewById(R.id.list1);
        return list.getChildAt(position(lib, name) - list.getFirstVisiblePosition());
    }

    @Test
    public void editsThePropertiesOfAFile() throws Exception {
        final DocLibFragment lib = open("Documents");
        final Fragment container = lib.getParentFragment();
        // The properties form opens in the same container, while its fields load in the
        // background.
        contextAction(lib, "Welcome.txt", lib.getString(R.string.edit_properties));
        final PropertiesFragment form = (PropertiesFragment) container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return edit(form, "Welcome", "Greetings");
            }
        });
        form.getView().findViewById(R.id.btnSave).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return container.getChildFragmentManager().findFragmentById(R.id.fragment_container) == lib && lib.asyncTask == null;
            }
        });
        // Saving returns to the library, which reloads with the new title.
        assertEquals("Greetings", item(lib, "Welcome.txt").title);
    }

    @Test
    public void makesANewFolderThroughTheForm() throws Exception {
        final DocLibFragment lib = open("Documents");
        final Fragment container = lib.getParentFragment();
        // New folder opens the properties form in the container; filling the empty name field
        // names the folder.
        lib.onOptionsItemSelected(new RoboMenuItem(R.id.new_folder));
        shadowOf(Looper.getMainLooper()).idle();
        final PropertiesFragment form = (PropertiesFragment) container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return edit(form, "", "Minutes");
            }
        });
        form.getView().findViewById(R.id.btnSave).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return container.getChildFragmentManager().findFragmentById(R.id.fragment_container) == lib && lib.asyncTask == null;
            }
        });
        // The new row is a folder.
        assertTrue(item(lib, "Minutes").isBooleanTrue());
    }

    /**
     * Replaces the text of the first EditText whose text equals old. Returns false while the form
     * is not built yet or no field matches, so waitUntil keeps trying; with old "" the first empty
     * field is filled.
     */
    private static boolean edit(PropertiesFragment form, String old, String value) {
        for (int i = 0; form.propertiesLayout != null && i < form.propertiesLayout.getChildCount(); i++) {
            View input = form.propertiesLayout.getChildAt(i);
            if (input instanceof EditText && ((EditText) input).getText().toString().equals(old)) {
                ((EditText) input).setText(value);
                return true;
            }
        }
        return false;
    }

    /** Opens the row's menu with its menu button and picks the entry with this label. */
    private void contextAction(DocLibFragment lib, String name, String label) {
        // The row's menu button opens the menu as an AlertDialog list.
        rowOf(lib, name).findViewById(R.id.imgContextMenu).performClick();
        pick(label);
    }

    /**
     * Picks the entry whose text equals the label in the latest dialog, then idles so the action
     * starts; an unknown label fails with an AssertionError.
     */
    private void pick(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        ListView entries = ((AlertDialog) menu).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(label)) {
                entries.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError(label);
    }

    /** The list is reloaded after a check-out step: waits until Budget.csv shows the expected user. */
    private void waitForCheckOut(final DocLibFragment lib, final String user) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Objects.equals lets a null user match a file that nobody holds.
                return lib.asyncTask == null && java.util.Objects.equals(user, item(lib, "Budget.csv").checkedOutUserId);
            }
        });
    }

    /**
     * Waits only for the task to end, not for any particular rows.
     */
    private void waitForList(final DocLibFragment lib) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return lib.asyncTask == null;
            }
        });
    }

    /**
     * The row whose serverUrl equals the file or folder name.
     */
    private static ListItem item(DocLibFragment lib, String name) {
        return lib.docListState.items.get(position(lib, name));
    }

    private DialogFragment dialog(Fragment host, String tag) {
        // Looks in the host's own fragment manager, where the library shows its dialogs; null when
        // no dialog has this tag.
        return (DialogFragment) host.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads a URL directly over HTTP, outside the site connection, and closes the stream even when
     * reading fails.
     */
    static String get(String url) throws Exception {
        java.io.InputStream in = new java.net.URL(url).openStream();
        try {
            return FileUtils.readStream(in);
        } finally {
            in.close();
        }
    }

    /** The device's part: storage mounted, storage permissions granted, the text type known. */
    static void deviceStorage(android.app.Activity activity) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mounted broadcast is idled through so any receivers run before the test goes on.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Lets txt files get the text/plain type used for the viewer intent.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    /**
     * serverUrl holds the plain leaf name, such as Welcome.txt or Reports; a name that is not
     * listed fails with an AssertionError.
     */
    private static int position(DocLibFragment lib, String name) {
        for (int i = 0; i < lib.docListState.items.size(); i++)
            if (lib.docListState.items.get(i).serverUrl.equals(name))
                return i;
        throw new AssertionError(name);
    }
}
