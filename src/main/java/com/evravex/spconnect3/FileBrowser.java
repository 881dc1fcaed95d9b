package com.evravex.spconnect3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for choosing a document on the device. It opens in the folder documents were last taken
 * from ("DOWNLOAD_DOC_DIR", else the local store) and lists the way up (".."), the folders and the
 * files, each sorted by name. A tapped folder is entered; a tapped file is put into the caller's
 * "params" under "file" and handed to the target fragment with onConfirmed, and the folder it came
 * from is remembered. Cancel reports the params without a file.
 */
public class FileBrowser extends BaseDialogFragment {

    // a file tap chooses it (otherwise every tap only browses)
    boolean pickMode = true;
    ArrayAdapter<FileEntry> adapter;
    // the folder shown
    File currentFile;
    // the folder remembered from the last choice
    String downloadDir;
    SharedPreferences prefs;
    ConfirmDialogFragment.ConfirmCallback callback;
    int requestCode;
    private TextView pathLabel;

    /**
     * An entry of the list: the file itself, shown under its label (".." for the folder above).
     */
    public static class FileEntry extends File {
        final String label;

        public FileEntry(File file, String label) {
            // Only the path is taken over, so a FileEntry can stand wherever the File itself
            // would.
            super(file.getAbsolutePath());
            this.label = label;
        }

        @Override
        public String toString() {
            // The rows (simple_list_item_1) show toString, so this label is the row's text.
            return label;
        }
    }

    /**
     * The params come back to the target fragment, with the chosen file added.
     */
    public static FileBrowser newInstance(Bundle params) {
        FileBrowser frag = new FileBrowser();
        Bundle args = new Bundle();
        args.putBundle("params", params);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
        // Without a saved folder the local store is used. A saved folder that has since gone, or
        // is no longer a directory, falls back below.
        downloadDir = prefs.getString("DOWNLOAD_DOC_DIR", MyApp.getLocalStoreDir().getAbsolutePath());
        currentFile = new File(downloadDir);
        if (!currentFile.isDirectory()) {
            currentFile = MyApp.getLocalStoreDir();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The target fragment must implement ConfirmCallback, or this cast throws. Without a
        // target, callback stays null and Cancel only closes.
        callback = (ConfirmDialogFragment.ConfirmCallback) getTargetFragment();
        requestCode = getTargetRequestCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.choose_file);

        View layout = inflater.inflate(R.layout.file_browser, container, false);
        pathLabel = (TextView) layout.findViewById(R.id.lblPath);

        ListView listView = (ListView) layout.findViewById(R.id.list);
        listView.setOnItemClickListener(new FileBrowserItemClickListener(this));
        adapter = new ArrayAdapter<FileEntry>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);

        Button cancelButton = (Button) layout.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new FileBrowserCancelClickListener(this));

        // loadFiles needs pathLabel and adapter, so it can run only after both are set.
        loadFiles();
        return layout;
    }

    /**
     * Lists the folder in currentFile.
     */
    void loadFiles() {
        pathLabel.setText(currentFile.getAbsolutePath());
        // Clearing first lets the same adapter be refilled each time a folder is entered.
        adapter.clear();

        File parent = currentFile.getParentFile();
        // At the file system root there is no parent, so no ".." entry.
        if (parent != null) {
            adapter.add(new FileEntry(parent, ".."));
        }

        // listFiles gives null for a folder that cannot be read. Then only ".." and the files
        // appear, and getFiles yields none.
        File[] folders = currentFile.listFiles(new DirectoryFilter(this));
        if (folders != null) {
            List<File> sorted = Arrays.asList(folders);
            Collections.sort(sorted, new FileBrowserNameComparator(this));
            for (File folder : sorted) {
                // The trailing "/" sets folders apart from files in the list.
                adapter.add(new FileEntry(folder, folder.getName() + "/"));
            }
        }

        List<File> documents = FileUtils.getFiles(currentFile);
        Collections.sort(documents, new FileBrowserNameComparator(this));
        for (File document : documents) {
            adapter.add(new FileEntry(document, document.getName()));
        }
    }
}
