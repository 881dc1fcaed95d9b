/*
 * Exercises PeoplePickerActivity, PeoplePickerDialogFragment and SelectTermsActivity against a
 * fresh SpStubServer, started before each test and stopped after it. Searches and term loads
 * report back to the main looper, so waitFor keeps idling it until a condition on the views holds
 * or 20 seconds pass. Results are read the way callers see them. For the activities that means the
 * result code and the "people" or "spTerms" extras of the result intent. For the dialog it means
 * the PeoplePickedListener calls made on PickingFragment, its target fragment.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.SpStubServer;

/**
 * The people pickers (the activity and the dialog of the item form) and the term picker, against
 * the server stand-in's demo site.
 */
@RunWith(AppTestRunner.class)
public class PickersTest {

    private SpStubServer server;
    private SiteConnection site;

    @Before
    public void startServer() throws Exception {
        server = SpStubServer.start();
        site = new SiteConnection(1, server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the background task has reported back. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 20000 ms from now. Past that, the test fails with "timed out" rather
        // than hanging.
        long end = System.currentTimeMillis() + 20000;
        // One idle runs before the first check, so callbacks already queued are counted.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // The 20 ms sleep gives the background work time to post. Each round then idles the
            // looper again before rechecking.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Both people rows and term rows show their text in android.R.id.text1, so one helper
            // reads both lists.
            texts.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    @Test
    public void thePeoplePickerFindsAUserAndReturnsThePickedOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeoplePickerActivity.class)
                .putExtra("Site", site).putExtra("SiteUrl", server.siteUrl());
        final PeoplePickerActivity picker = Robolectric.buildActivity(PeoplePickerActivity.class, intent).setup().get();
        View search = picker.findViewById(R.id.btnSearch);
        View ok = picker.findViewById(R.id.btnOK);
        EditText name = (EditText) picker.findViewById(R.id.txtName);
        // Search stays disabled while the name is empty. Typing "bak" enables it, and clearing the
        // field at the end disables it again.
        assertFalse(search.isEnabled());

        // the user types into the name field (Robolectric keeps the activity's focus apart)
        name.requestFocus();
        shadowOf(picker).setCurrentFocus(name);
        name.setText("bak");
        assertTrue(search.isEnabled());
        search.performClick();
        final ListView list = (ListView) picker.findViewById(R.id.listviewPeople);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // "bak" matches one person only.
        assertEquals(List.of("Bob Baker"), rows(list));

        // OK stays disabled until a row is picked.
        assertFalse(ok.isEnabled());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The "people" extra holds the picked PersonInfo objects, here one with id "2".
        ArrayList<PersonInfo> people = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("people");
        assertEquals(1, people.size());
        assertEquals("2", people.get(0).id);
        assertEquals("Bob Baker", people.get(0).title);

        // a name nobody has: the empty text instead of the list
        name.setText("zed");
        search.performClick();
        final View empty = picker.findViewById(R.id.txtEmptyText);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        name.setText("");
        assertFalse(search.isEnabled());
    }

    /** The item form's host of the picker dialog. */
    public static class PickingFragment extends Fragment implements PeoplePickerDialogFragment.PeoplePickedListener {
        /**
         * These fields record what the dialog reported. picked stays null when no people were
         * handed over.
         */
        ArrayList<PersonInfo> picked;
        Bundle params;
        boolean cancelled;

        @Override
        public void onPeoplePicked(ArrayList<PersonInfo> list, Bundle bundle) {
            picked = list;
            params = bundle;
        }

        @Override
        public void onPickCancelled() {
            cancelled = true;
        }
    }

    /**
     * The params bundle comes back unchanged in onPeoplePicked, as the field_name check shows. The
     * target fragment is how the dialog reaches the host. The idle after show makes the dialog's
     * view exist before the test reads it.
     */
    private PeoplePickerDialogFragment showDialog(PickingFragment host, boolean multi) {
        Bundle args = new Bundle();
        args.putParcelable("Site", site);
        args.putString("SiteUrl", server.siteUrl());
        args.putBoolean("MultiChoice", multi);
        Bundle params = new Bundle();
        params.putString("field_name", "AssignedTo");
        args.putBundle("params", params);
        PeoplePickerDialogFragment dialog = PeoplePickerDialogFragment.newInstance(args);
        dialog.setTargetFragment(host, 0);
        dialog.show(host.getFragmentManager(), "people");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void thePeoplePickerDialogHandsThePickedPeopleToTheFormOrNothingOnCancel() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PickingFragment host = new PickingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "form").commitNow();

        PeoplePickerDialogFragment dialog = showDialog(host, true);
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.txtName)).setText("a");
        view.findViewById(R.id.btnSearch).performClick();
        final ListView list = (ListView) view.findViewById(R.id.listviewPeople);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Contains on the title: Alice Archer, Bob Baker, Carol Chen
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // In multi-choice mode both taps stay checked. The host gets the people in row order:
        // Alice Archer, then Carol Chen.
        list.performItemClick(list.getChildAt(2), 2, 2);
        view.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, host.picked.size());
        assertEquals("Alice Archer", host.picked.get(0).title);
        assertEquals("Carol Chen", host.picked.get(1).title);
        assertEquals("AssignedTo", host.params.getString("field_name"));
        // The dialog removes itself after OK.
        assertFalse(dialog.isAdded());

        // picked is cleared, so the null check below shows that Cancel handed over no people.
        host.picked = null;
        dialog = showDialog(host, false);
        dialog.getView().findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.cancelled);
        assertNull(host.picked);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void theDialogForgetsTheRowsCheckedBeforeANewSearch() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PickingFragment host = new PickingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "form").commitNow();
        View view = showDialog(host, true).getView();
        EditText name = (EditText) view.findViewById(R.id.txtName);
        final ListView list = (ListView) view.findViewById(R.id.listviewPeople);
        name.setText("a");
        view.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Carol, row 2, is checked before the narrower search.
        list.performItemClick(list.getChildAt(2), 2, 2);

        // fewer people found: Carol's row is gone, and so is its check
        name.setText("bak");
        view.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // OK is disabled after the new search, so no check carried over to the new rows.
        assertFalse(view.findViewById(R.id.btnOK).isEnabled());
        list.performItemClick(list.getChildAt(0), 0, 0);
        view.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.picked.size());
        assertEquals("Bob Baker", host.picked.get(0).title);
    }
    private SelectTermsActivity showTerms(boolean multi) throws Exception {
        // Name-based UUIDs built from fixed strings give the same ids on every run. The wait below
        // returns only if the server answers for them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTermsActivity.class)
                .putExtra("Site", site).putExtra("SiteUrl", server.siteUrl())
                .putExtra("TermStoreId", UUID.nameUUIDFromBytes("termstore:Managed Metadata Service".getBytes()).toString())
                .putExtra("TermSetId", UUID.nameUUIDFromBytes("termset:Departments".getBytes()).toString())
                .putExtra("MultiChoice", multi);
        final SelectTermsActivity picker = Robolectric.buildActivity(SelectTermsActivity.class, intent).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.listviewTerms);
        // The picker is returned only after the term rows have loaded.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return picker;
    }

    @Test
    public void theTermPickerListsTheTermSetAsATreeAndReturnsThePickedTerms() throws Exception {
        SelectTermsActivity picker = showTerms(true);
        ListView list = (ListView) picker.findViewById(R.id.listviewTerms);
        List<String> shown = rows(list);
        // A sorted copy is compared, so top-level order does not matter. Child terms carry four
        // leading spaces.
        assertEquals(List.of("    Mobile", "    Partners", "    Web", "Engineering", "Operations", "Sales"),
                shown.stream().sorted().toList());
        // the children, indented, right under their parent
        int sales = shown.indexOf("Sales");
        // A child term is listed right after its parent.
        assertEquals("    Partners", shown.get(sales + 1));

        list.performItemClick(null, sales, sales);
        list.performItemClick(null, sales + 1, sales + 1);
        picker.findViewById(R.id.btnOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Term> terms = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("spTerms");
        assertEquals(2, terms.size());
        assertEquals("Sales", terms.get(0).name);
        assertEquals("Partners", terms.get(1).name);
        // The child term's path equals its parent's id.
        assertEquals(terms.get(0).id, terms.get(1).path);
    }

    @Test
    public void aSingleChoiceTermPickerKeepsOneTermCancelReturnsNothingAndNoTermSetLoadsNothing() throws Exception {
        SelectTermsActivity picker = showTerms(false);
        ListView list = (ListView) picker.findViewById(R.id.listviewTerms);
        // With single choice the second tap replaces the first, so the result holds only row 2's
        // term. That row is trimmed because child rows are indented.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        picker.findViewById(R.id.btnOK).performClick();
        ArrayList<Term> terms = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("spTerms");
        assertEquals(1, terms.size());
        assertEquals(rows(list).get(2).trim(), terms.get(0).name);

        picker = showTerms(true);
        picker.findViewById(R.id.btnCancel).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // Cancel sets no result intent.
        assertNull(shadowOf(picker).getResultIntent());

        // without a term set there is nothing to load: no list is shown
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTermsActivity.class)
                .putExtra("Site", site).putExtra("SiteUrl", server.siteUrl()).putExtra("TermStoreId", "x");
        picker = Robolectric.buildActivity(SelectTermsActivity.class, intent).setup().get();
        // With only a store id given, the screen has no listviewTerms view at all.
        assertNull(picker.findViewById(R.id.listviewTerms));
    }
}
