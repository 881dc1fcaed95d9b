/*
 * Tests the item properties form end to end, with the form opened the way the list screens open
 * it. Each test starts a stub server and looks up a list and its content types through
 * SpWebServiceUtil. It then builds the argument bundle and opens the form inside a
 * FragmentContainerFragment, where the Opener child starts it and acts as its host. AsyncTasks go
 * to a paused executor, so settle() decides when background work and its main-thread results run.
 * Tests find inputs by their labels, type and click, then read the saved values back from the
 * server and check the host's told log.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.SpStubServer;

/**
 * The item form as the list screens open it: in their container, with them as its host, on the
 * demo site of the server stand-in.
 */
@RunWith(AppTestRunner.class)
public class PropertiesFragmentTest {

    /** The screen that opens the form; it notes what the form tells it. */
    public static class Opener extends BaseFragment2 implements PropertiesFragment.PropertiesHost {
        /**
         * Records each host callback in order as "updated" or "added", so tests compare its string
         * form with values such as "[added, updated]". It stays "[]" when the form never calls
         * back.
         */
        final List<String> told = new ArrayList<String>();

        @Override
        public void onItemUpdated(ListItem item) {
            told.add("updated");
        }

        @Override
        public void onItemAdded(ListItem item) {
            told.add("added");
        }
    }

    private SpStubServer server;
    private SiteConnection site;
    /**
     * AsyncTasks queue here instead of running, so a test decides when background work runs by
     * calling settle().
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private FragmentContainerFragment container;
    private Opener opener;
    private PropertiesFragment form;

    @Before
    public void startServer() throws Exception {
        server = SpStubServer.start();
        site = new SiteConnection(1, server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
        // Sends every AsyncTask started from here on through tasks, before any form exists, so
        // settle() can drain the form's loading and saving.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the tasks started and what they post back, until nothing is left. */
    private void settle() {
        // Idling first delivers results that earlier tasks posted, and those results may start new
        // tasks. The loop stops only after a pass in which runAll ran nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    private ListInfo list(String title) throws Exception {
        // Element 1 of the returned array is the list of ListInfo. The first list whose title
        // matches wins; with no match the result is null, and the caller then fails on it.
        for (Object l : (List<?>) SpWebServiceUtil.getListCollection(site, site.url)[1])
            if (((ListInfo) l).title.equals(title))
                return (ListInfo) l;
        return null;
    }

    private ArrayList<ContentType> types(ListInfo list) throws Exception {
        return SpWebServiceUtil.getAllContentTypes(site, list.rootFolder, site.url, false);
    }

    private ListItem item(ListInfo list, String id) throws Exception {
        // Asks the server each time, so asserts made after a save see stored values rather than
        // the form's. The tests expect null for an id that was deleted.
        return SpWebServiceUtil.getItemById(site, list.rootFolder, site.url, null, id, types(list));
    }

    /** The arguments the list screens give the form. */
    private Bundle args(ListInfo list, ListItem item, boolean readOnly) throws Exception {
        ArrayList<ContentType> types = types(list);
        Bundle b = new Bundle();
        b.putParcelable("Site", site);
        b.putString("SiteUrl", site.url);
        b.putParcelable("SPList", list);
        b.putString("FolderUrl", "");
        // With no item, as for a new one, the form gets the list's first content type; with an
        // item, it gets that item's own type.
        b.putString("ContentTypeID", item != null ? item.contentTypeId : types.get(0).contentTypeId);
        b.putParcelable("ListItem", item);
        b.putParcelableArrayList("ContentTypes", types);
        b.putBoolean("Readonly", readOnly);
        // Tests add or override extras on the returned bundle, such as FolderUrl, Params or
        // EventDate, before passing it to open().
        return b;
    }

    private void open(Bundle args) {
        // Each call builds a new activity, so a second open() in a test replaces container, opener
        // and form with fresh ones.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The container creates Opener from its class name, which is why Opener is a public static
        // class with the implicit no-argument constructor.
        container = FragmentContainerFragment.newInstance(Opener.class.getName(), new Bundle());
        // commitNow makes the container's child, the opener, findable at once by shown().
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, container).commitNow();
        opener = (Opener) shown();
        // The opener starts the form itself, so the form's host is that fragment; settle() then
        // lets the form's first loading finish.
        opener.startFragment(opener, PropertiesFragment.class.getName(), args);
        settle();
        // The form has now replaced the opener in R.id.fragment_container.
        form = (PropertiesFragment) shown();
    }

    private Fragment shown() {
        return container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The input that follows the label of a field. */
    private View input(String label) {
        ViewGroup layout = form.propertiesLayout;
        // Fields are laid out as a label followed by its input. Stopping one short of the last
        // child keeps i + 1 in range.
        for (int i = 0; i < layout.getChildCount() - 1; i++) {
            View child = layout.getChildAt(i);
            // The exact class check skips EditText, Button and CheckBox, which also extend
            // TextView. Dropping " *" lets "Title *" match "Title".
            if (child.getClass() == TextView.class && text(child).replace(" *", "").equals(label))
                return layout.getChildAt(i + 1);
        }
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private DialogFragment dialog(int id) {
        // Dialogs sit in the container's child manager under their numeric id as tag; the result
        // is null when none with that tag is shown.
        return (DialogFragment) container.getChildFragmentManager().findFragmentByTag(Integer.toString(id));
    }

    private String message() {
        DialogFragment dialog = dialog(5);
        // The arguments' string form is what tests search for a message; the empty string stands
        // for no such dialog, so a later contains check fails and prints it.
        return dialog == null ? "" : dialog.getArguments().toString();
    }

    private void click(View view) {
        view.performClick();
        // Settling after each click lets any load, save or dialog the click starts finish before
        // the next assert.
        settle();
    }

    private void click(int id) {
        click(form.getView().findViewById(id));
    }

    @Test
    public void showsTheValuesOfAnIssueAndSavesAnEditedField() throws Exception {
        ListInfo issues = list("Issues");
        open(args(issues, item(issues, "1"), false));
        assertEquals("Printer on floor 2 jams", text(input("Title")));
        assertEquals("Open", text(input("Status")));
        // The expected text comes from FileUtils.formatDate and parseDate instead of a literal, so
        // it follows their format. Child 0 of the Due Date group shows the date.
        assertEquals(FileUtils.formatDate(FileUtils.parseDate("2025-02-01T00:00:00Z"), true),
                text(((ViewGroup) input("Due Date")).getChildAt(0)));

        ((EditText) input("Title")).setText("Printer on floor 2 fixed");
        // Save writes to the server, tells the host "updated" and closes the form, so shown() is
        // the opener again.
        click(R.id.btnSave);
        assertEquals("Printer on floor 2 fixed", item(issues, "1").title);
        assertEquals("[updated]", opener.told.toString());
        assertTrue(shown() instanceof Opener);
    }

    @Test
    public void createsAnItemWithAChoiceAndADatePicked() throws Exception {
        ListInfo issues = list("Issues");
        open(args(issues, null, false));
        // A new item has no delete button.
        assertFalse(form.getView().findViewById(R.id.btnDelete).isShown());
        assertEquals("Open", text(input("Status")));
        ((EditText) input("Title")).setText("Book the rooms");

        click(input("Status"));
        ((ListView) dialog(23).getDialog().findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        settle();
        assertEquals("Closed", text(input("Status")));

        click(((ViewGroup) input("Due Date")).getChildAt(0));
        DatePickerDialog picker = (DatePickerDialog) dialog(7).getDialog();
        // DatePickerDialog months are zero-based, so 5 is June and the stored date is checked as
        // 2025-06-30.
        picker.updateDate(2025, 5, 30);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));

        click(R.id.btnSave);
        // The test expects id 6 for the new issue.
        ListItem created = item(issues, "6");
        assertEquals("Book the rooms", created.title);
        assertEquals("Closed", created.getFieldValue("Status", null));
        // The stored string is parsed and cut to a local date, so the check ignores its time part.
        assertEquals("2025-06-30", new LocalDateTime(FileUtils.parseDate(created.getFieldValue("DueDate", null))).toLocalDate().toString());
        // Creating an item tells the host "added" first and then "updated".
        assertEquals("[added, updated]", opener.told.toString());
    }

    @Test
    public void theChoiceDialogsArgumentsComeBackFromAParcel() throws Exception {
        open(args(list("Issues"), null, false));
        click(input("Status"));
        // as when the screen is restored after the process was ended
        Parcel parcel = Parcel.obtain();
        // Writing the bundle, rewinding to 0 and reading it with the test's class loader rebuilds
        // the arguments from bytes. ChoiceItem and StringPairParcelable must therefore survive a
        // parcel round trip.
        parcel.writeBundle(dialog(23).getArguments());
        parcel.setDataPosition(0);
        Bundle back = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        ArrayList<ChoiceItemsDialogFragment.ChoiceItem> choices = back.getParcelableArrayList("choices");
        ArrayList<StringPairParcelable> selection = back.getParcelableArrayList("selection");
        // choices keeps row order, with "Closed" at index 1, and selection holds the current value
        // "Open".
        assertEquals("Closed", choices.get(1).label);
        assertEquals("Open", selection.get(0).value);
    }

    /** Picks the row with this label in the choice dialog (23) of the field's button. */
    private ChoiceItemsDialogFragment.ChoiceItem pick(String field, String label) {
        // Opens the field's choice dialog and walks its rows from the top.
        click(input(field));
        ListView rows = (ListView) dialog(23).getDialog().findViewById(R.id.listView1);
        for (int i = 0; i < rows.getCount(); i++) {
            ChoiceItemsDialogFragment.ChoiceItem row = (ChoiceItemsDialogFragment.ChoiceItem) rows.getItemAtPosition(i);
            // Labels are compared after trim, so spaces around a row's label do not stop a match.
            if (row.label.trim().equals(label)) {
                rows.performItemClick(null, i, i);
                settle();
                // The row is returned so the caller can read its value, as the metadata test does.
                return row;
            }
        }
        // No row with that label fails the test with the label as its message.
        throw new AssertionError(label);
    }

    @Test
    public void aNewItemsLookupIsPickedFromTheOtherListsItems() throws Exception {
        ListInfo projects = list("Projects");
        open(args(projects, null, false));
        pick("Issue", "Order new laptops");
        assertEquals("Order new laptops", text(input("Issue")));
        click(R.id.btnSave);
        // The lookup is stored as id;#title, here "3;#Order new laptops", on project 1.
        assertEquals("3;#Order new laptops", item(projects, "1").getFieldValue("Issue", null));
    }

    @Test
    public void aManagedMetadataFieldIsFilledByTheTermPickerAndKeptAsTheServerKeepsIt() throws Exception {
        ListInfo projects = list("Projects");
        open(args(projects, null, false));
        // The value of the picked row is the term part that both saved forms end with.
        String term = pick("Department", "Sales").value;
        click(R.id.btnSave);
        ListItem created = item(projects, "1");
        // The field keeps "1;#Sales|" plus the term, and the DepartmentTaxHTField0 column keeps
        // "Sales|" plus the term.
        assertEquals("1;#Sales|" + term, created.getFieldValue("Department", null));
        assertEquals("Sales|" + term, created.getFieldValue("DepartmentTaxHTField0", null));
    }

    @Test
    public void picksAPersonForATask() throws Exception {
        ListInfo taskList = list("Tasks");
        open(args(taskList, item(taskList, "2"), false));
        assertEquals("Bob Baker", text(input("Assigned To")));

        click(input("Assigned To"));
        // Dialog 24 is the people picker. A name is typed, Search fills listviewPeople, row 0 is
        // chosen, and OK writes it back to the field.
        View picker = dialog(24).getView();
        ((EditText) picker.findViewById(R.id.txtName)).setText("Carol");
        click(picker.findViewById(R.id.btnSearch));
        ((ListView) picker.findViewById(R.id.listviewPeople)).performItemClick(null, 0, 0);
        click(picker.findViewById(R.id.btnOK));
        assertEquals("Carol Chen", text(input("Assigned To")));

        click(R.id.btnSave);
        // The person is saved as id;#name, "3;#Carol Chen".
        assertEquals("3;#Carol Chen", item(taskList, "2").getFieldValue("AssignedTo", null));
    }

    @Test
    public void anAllDayEventHasNoTimes() throws Exception {
        ListInfo calendar = list("Calendar");
        Bundle args = args(calendar, null, false);
        // EventDate sets the new event's start to 10 March 2025 at 09:00.
        args.putSerializable("EventDate", new LocalDateTime(2025, 3, 10, 9, 0));
        open(args);
        ((EditText) input("Title")).setText("Offsite");
        // Child 1 of the Start Time group is the time button.
        Button startTime = (Button) ((ViewGroup) input("Start Time")).getChildAt(1);
        assertTrue(startTime.isEnabled());
        // Checking All Day Event disables the time button.
        click(input("All Day Event"));
        assertTrue(((CheckBox) input("All Day Event")).isChecked());
        assertFalse(startTime.isEnabled());

        click(R.id.btnSave);
        ListItem created = item(calendar, "7");
        // The flag is stored as "1". The 09:00 start given becomes 00:00, and the end 23:59 of the
        // same day.
        assertEquals("1", created.getFieldValue("fAllDayEvent", null));
        assertTrue(created.allDayEvent);
        assertEquals(new LocalDateTime(2025, 3, 10, 0, 0), created.getStartDateTime());
        assertEquals(new LocalDateTime(2025, 3, 10, 23, 59), created.getEndDateTime());
    }

    @Test
    public void attachesAFileAndRemovesItOnSave() throws Exception {
        // A file in the local store is what the attachment picker, dialog 17, lists.
        FileWriter w = new FileWriter(new File(MyApp.getLocalStoreDir(), "notes.txt"));
        w.write("floor plan");
        w.close();
        ListInfo issues = list("Issues");
        open(args(issues, item(issues, "2"), false));

        click(R.id.btnAddAttachment);
        ListView files = (ListView) dialog(17).getView().findViewById(R.id.list);
        // Picks the row by its name; settle() lets the pick reach the form before the save.
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (files.getAdapter().getItem(i).toString().equals("notes.txt"))
                files.performItemClick(null, i, i);
        settle();
        click(R.id.btnSave);
        List<String> attachments = item(issues, "2").attachments;
        assertEquals(1, attachments.size());
        // The server keeps the attachment as a path ending in /notes.txt.
        assertTrue(attachments.get(0).endsWith("/notes.txt"));

        // Reopening shows the stored attachment in listAttachments.
        open(args(issues, item(issues, "2"), false));
        ListView list = (ListView) form.getView().findViewById(R.id.listAttachments);
        assertEquals("notes.txt", text(list.getChildAt(0).findViewById(R.id.txtFileName)));
        // The row's menu button opens an AlertDialog, and its entry 0 takes the attachment off the
        // form's list. The server keeps it until the next save.
        list.getChildAt(0).findViewById(R.id.btnContextMenu).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        assertEquals(0, list.getAdapter().getCount());
        click(R.id.btnSave);
        assertEquals(0, item(issues, "2").attachments.size());
    }

    @Test
    public void postsAReplyToADiscussion() throws Exception {
        ListInfo discussion = list("Team Discussion");
        // The first item this call returns is the topic the reply goes under.
        ListItem topic = SpWebServiceUtil.getListItems(site, discussion.rootFolder, 108, site.url, null, null, null, 100, null,
                types(discussion), null, null, true, false, false, null).parseResult.items.get(0);
        Bundle args = args(discussion, null, false);
        // The folder of the topic and its thread index and subject tell the form to post a reply
        // under it.
        args.putString("FolderUrl", topic.encodedAbsUrl);
        Bundle params = new Bundle();
        params.putString("ParentThreadIndex", topic.threadIndex);
        params.putString("ParentSubject", topic.title);
        args.putBundle("Params", params);
        open(args);
        ((EditText) input("Body")).setText("Room 3 is free on Mondays.");
        click(R.id.btnSave);

        ListItem reply = item(discussion, "3");
        // The reply takes the parent subject as its title and is stored in the topic's folder.
        assertEquals("Where do we meet", reply.title);
        assertTrue(reply.body, reply.body.contains("Room 3 is free on Mondays."));
        assertTrue(reply.fileDirRef, reply.fileDirRef.endsWith("Where do we meet"));
    }

    @Test
    public void readOnlyShowsTheValuesAndOpensAnAttachment() throws Exception {
        ListInfo taskList = list("Tasks");
        Bundle args = args(taskList, item(taskList, "1"), true);
        // HeaderMessage is shown in txtHeaderMessage above read-only fields.
        args.putString("HeaderMessage", "Read only");
        open(args);
        assertEquals("Read only", text(form.getView().findViewById(R.id.txtHeaderMessage)));
        assertFalse(input("Title").isEnabled());
        assertFalse(form.getView().findViewById(R.id.btnSave).isShown());

        // without the storage permissions they are asked for; a refusal is explained
        ListView attachments = (ListView) form.getView().findViewById(R.id.listAttachments);
        // Tapping an attachment without storage permissions asks for them. The refusal is fed in
        // as result -1, which is PackageManager.PERMISSION_DENIED.
        attachments.performItemClick(null, 0, 0);
        form.onRequestPermissionsResult(0, new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, new int[] { -1 });
        // Runs 200 ms of the main looper's posted work so the explanation can appear in dialog 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(message(), message().contains(form.getString(R.string.external_storage_permissions_required)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // With both permissions granted, the same tap downloads the attachment to the temp folder
        // as numbers.txt, and its text is compared exactly.
        attachments.performItemClick(null, 0, 0);
        settle();
        assertEquals("Team A: 100\nTeam B: 250\n", org.apache.commons.io.FileUtils.readFileToString(
                new File(MyApp.getTempDir(), "numbers.txt"), "UTF-8"));

        // Cancel returns to the opener without telling it anything.
        click(R.id.btnCancel);
        assertTrue(shown() instanceof Opener);
        assertEquals("[]", opener.told.toString());
    }

    @Test
    public void aFailedSaveKeepsTheFormAndADeleteTellsTheHost() throws Exception {
        ListInfo issues = list("Issues");
        open(args(issues, item(issues, "3"), false));
        // Deleting the item on the server behind the open form makes the save fail with "Item does
        // not exist". The form stays open and the host hears nothing.
        SpWebServiceUtil.deleteListItem(site, issues.rootFolder, site.url, null, "3");
        ((EditText) input("Title")).setText("Order new phones");
        click(R.id.btnSave);
        assertTrue(message(), message().contains("Item does not exist"));
        assertTrue(shown() instanceof PropertiesFragment);
        assertEquals("[]", opener.told.toString());

        open(args(issues, item(issues, "4"), false));
        click(R.id.btnDelete);
        // Delete asks in dialog 3. Confirming removes item 4, returns to the opener and tells it
        // "updated".
        click(((android.app.AlertDialog) dialog(3).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(null, item(issues, "4"));
        assertTrue(shown() instanceof Opener);
        assertEquals("[updated]", opener.told.toString());
    }

    @Test
    public void checksTheDocumentInOnLeavingWhenAsked() throws Exception {
        ListInfo documents = list("Documents");
        String url = server.siteUrl() + "/Shared%20Documents/Welcome.txt";
        // The file is checked out first. With CheckinOnExit and Comments, leaving the form checks
        // it in.
        SpWebServiceUtil.checkOutFile(site, site.url, url);
        ListItem welcome = SpWebServiceUtil.getItemByUrl(site, documents.rootFolder, site.url, null, url, types(documents));
        Bundle args = args(documents, welcome, false);
        args.putBoolean("CheckinOnExit", true);
        args.putString("Comments", "Title filled in");
        args.putString("PosButtonText", "Check in");
        open(args);
        // PosButtonText relabels the save button, and a document shows no attachments section.
        assertEquals("Check in", text(form.getView().findViewById(R.id.btnSave)));
        assertFalse(form.getView().findViewById(R.id.layoutAttachments).isShown());

        // Even Cancel checks the document in. checkedOutUserId comes back empty and the host is
        // told "updated".
        click(R.id.btnCancel);
        welcome = SpWebServiceUtil.getItemByUrl(site, documents.rootFolder, site.url, null, url, types(documents));
        assertTrue(welcome.checkedOutUserId, org.apache.commons.lang3.StringUtils.isEmpty(welcome.checkedOutUserId));
        assertTrue(shown() instanceof Opener);
        assertEquals("[updated]", opener.told.toString());
    }
}
