/*
 * Places LocalFilesFragment in a plain AppCompatActivity over a local store filled with sample
 * documents. It checks the rows, entering and leaving a folder, and the ACTION_VIEW intent started
 * for a tapped file. It also checks the message dialog shown when no app can open a file or when
 * storage is gone. The storage state is set through ShadowEnvironment and passed to
 * MyApp.updateStorageState before the store folder or the page is used. After each action the main
 * looper is idled, so any posted loading has run before the rows are read.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The local files page as the main screen shows it: a page of its own, on the local store.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesFragmentTest {

    private AppCompatActivity activity;
    private LocalFilesFragment page;

    @Before
    public void storeSomeDocuments() throws Exception {
        // The mounted state is set first and then pushed to MyApp. Without that step,
        // getLocalStoreDir and the page would not see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((MyApp) RuntimeEnvironment.getApplication()).updateStorageState();
        File store = MyApp.getLocalStoreDir();
        write(new File(store, "b.txt"));
        // The names mix upper and lower case. The expected rows "[Exports, a.docx, b.txt, C.pdf]"
        // show the folder first and the files sorted without regard to case.
        write(new File(store, "C.pdf"));
        write(new File(store, "a.docx"));
        File exports = new File(store, "Exports");
        exports.mkdirs();
        write(new File(exports, "Issues.xml"));
    }

    private static void write(File file) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write("text");
        w.close();
    }

    private void showPage() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        page = new LocalFilesFragment();
        Bundle args = new Bundle();
        // The page index the fragment reads from its arguments, passed as it stands.
        args.putInt("view_page_index", 1);
        page.setArguments(args);
        // commitNow attaches the fragment at once, and the idle lets its file loading finish.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return (ListView) page.getView().findViewById(android.R.id.list);
    }

    private List<String> rows() {
        ListView list = list();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view is built for each position, and its txtFilename text is taken as
            // the row name.
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtFilename);
            names.add(name.getText().toString());
        }
        return names;
    }

    private void tap(String name) {
        // The name must be shown. indexOf gives -1 for a missing name, and the click would then go
        // to position -1.
        int position = rows().indexOf(name);
        // No view is passed, so the click handler has to work from the position alone.
        list().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String messageShown() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("5");
        // The dialog is found by the tag "5". Its arguments bundle is turned into a string so the
        // message text in it can be searched, and null means no such dialog is shown.
        return dialog == null ? null : dialog.getArguments().toString();
    }

    @Test
    public void listsTheLocalStoreByNameAndOpensATappedDocument() {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(new File(MyApp.getLocalStoreDir(), "b.txt")), "text/plain");
        // A resolver is registered only for viewing b.txt as text/plain. So tapping b.txt finds an
        // app, while C.pdf in the other test finds none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());

        showPage();
        assertEquals("[Exports, a.docx, b.txt, C.pdf]", rows().toString());

        tap("b.txt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
        // The intent's data is a file URI whose path is the document's absolute path.
        assertEquals(new File(MyApp.getLocalStoreDir(), "b.txt").getAbsolutePath(), started.getData().getPath());

        // a folder is entered, and its first row leads back up
        tap("Exports");
        assertEquals("[[..], Issues.xml]", rows().toString());
        // In a subfolder the first row is "[..]", and it leads back to the store's top.
        tap("[..]");
        assertEquals("[Exports, a.docx, b.txt, C.pdf]", rows().toString());
    }

    @Test
    public void saysWhenNoAppOpensADocumentOrTheStorageIsMissing() {
        showPage();
        tap("C.pdf");
        // Null here means no activity was started for the PDF.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(messageShown(), messageShown().contains(activity.getString(R.string.no_app_open_file).trim()));

        // storage gone: the page is empty the next time it is shown, and says why
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("5")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ((MyApp) RuntimeEnvironment.getApplication()).updateStorageState();
        // loadFiles is called directly to reload the page under the removed state. The page ends
        // empty and shows the external_storage_unavailable text.
        page.loadFiles();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(messageShown(), messageShown().contains(activity.getString(R.string.external_storage_unavailable)));
    }
}
