/*
 * Drives FileDialogActivity through Robolectric. Each test builds the activity from an Intent that
 * carries START_PATH and SELECTION_MODE. It then reads the "key" entry of each adapter row, taps
 * rows and presses buttons. Finally it checks the result code and the RESULT_PATH that the
 * activity sets before it finishes. A fresh docs folder is made in a JUnit temporary folder before
 * every test, so each test starts from the same listing.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local file picker as a caller starts it: a start folder, and the chosen or new path back.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDialogActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Made again before each test by makeFolder. It holds a.txt, b.txt and a folder named inner,
     * which holds deep.txt.
     */
    private File docs;

    @Before
    public void makeFolder() throws Exception {
        docs = tmp.newFolder("docs");
        // b.txt is created before a.txt, yet the expected rows put a.txt first, after the folder.
        // So the order checked is the picker's own, not the order of creation.
        new File(docs, "b.txt").createNewFile();
        new File(docs, "a.txt").createNewFile();
        new File(docs, "inner").mkdir();
        new File(docs, "inner/deep.txt").createNewFile();
    }

    /**
     * setup() runs create, start and resume, so the list is already filled when this returns. Mode
     * is passed as it stands: 0 allows a new file, and the second test shows that 1 disables the
     * New button.
     */
    private FileDialogActivity open(String startPath, int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialogActivity.class)
                .putExtra("START_PATH", startPath).putExtra("SELECTION_MODE", mode);
        return Robolectric.buildActivity(FileDialogActivity.class, intent).setup().get();
    }

    private static List<Object> rows(FileDialogActivity dialog) {
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < dialog.getListAdapter().getCount(); i++) {
            // Each adapter item is a Map. Its "key" entry is the row name the tests compare, such
            // as "/" and "../" for the root and parent rows.
            names.add(((Map<?, ?>) dialog.getListAdapter().getItem(i)).get("key"));
        }
        return names;
    }

    private static void tap(FileDialogActivity dialog, int position) {
        ListView list = dialog.getListView();
        // performItemClick needs a row view, so one is built from the adapter. The position is
        // also used as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void back(FileDialogActivity dialog) {
        // A down event followed by an up event, in the order a real key press arrives.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void thePickerGoesIntoAFolderAndUpAndReturnsTheChosenFile() throws Exception {
        FileDialogActivity dialog = open(docs.getPath(), 0);
        // Rows start with "/" for the root and "../" for the parent. The folder comes next, then
        // the files by name.
        List<Object> top = List.of("/", "../", "inner", "a.txt", "b.txt");
        assertEquals(top, rows(dialog));
        View select = dialog.findViewById(R.id.fdButtonSelect);
        assertFalse(select.isEnabled());

        // Row 2 is "inner", so tapping it lists that folder. Row 1, "../", then leads back up.
        tap(dialog, 2);
        assertEquals(List.of("/", "../", "deep.txt"), rows(dialog));
        tap(dialog, 1);
        assertEquals(top, rows(dialog));
        // This enters inner again, so the back key below has a folder to leave.
        tap(dialog, 2);
        // the back key goes up a folder rather than closing the picker
        back(dialog);
        assertEquals(top, rows(dialog));
        assertFalse(dialog.isFinishing());

        // Row 3 is a.txt. Choosing a file enables Select, which returns the file's full path.
        tap(dialog, 3);
        assertTrue(select.isEnabled());
        select.performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(new File(docs, "a.txt").getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    @Test
    public void aNewFileIsNamedInTheCurrentFolderUnlessTheModeForbidsIt() throws Exception {
        FileDialogActivity dialog = open(docs.getPath(), 0);
        View create = dialog.findViewById(R.id.fdLinearLayoutCreate);
        dialog.findViewById(R.id.fdButtonNew).performClick();
        assertEquals(View.VISIBLE, create.getVisibility());
        // cancel goes back to the list; the picker stays
        dialog.findViewById(R.id.fdButtonCancel).performClick();
        assertEquals(View.GONE, create.getVisibility());

        dialog.findViewById(R.id.fdButtonNew).performClick();
        // no name: nothing happens
        dialog.findViewById(R.id.fdButtonCreate).performClick();
        assertFalse(dialog.isFinishing());
        ((TextView) dialog.findViewById(R.id.fdEditTextFile)).setText("notes.txt");
        dialog.findViewById(R.id.fdButtonCreate).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The new path is the current folder, "/" and the typed name. No file is created on disk
        // for the check.
        assertEquals(docs.getPath() + "/notes.txt", shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));

        assertFalse(open(docs.getPath(), 1).findViewById(R.id.fdButtonNew).isEnabled());
    }

    @Test
    public void aFolderThatCannotBeListedFallsBackToTheRootAndLeavingCancels() throws Exception {
        // "gone" is never created, so the start folder cannot be listed. The path label shows that
        // the picker lists "/" instead.
        FileDialogActivity dialog = open(new File(docs, "gone").getPath(), 0);
        assertEquals(dialog.getText(R.string.location) + ": /", ((TextView) dialog.findViewById(R.id.path)).getText().toString());
        // the root has no root and parent rows
        assertFalse(rows(dialog).contains("../"));
        // This reads the host's real root listing and requires it to hold at least one name, or
        // the index throws.
        assertTrue(rows(dialog).contains(new File("/").list()[0]));

        // back at the root closes the picker with nothing chosen
        back(dialog);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }
}
