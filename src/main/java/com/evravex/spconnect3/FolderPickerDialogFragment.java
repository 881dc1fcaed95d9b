/*
 * Lets the user browse local folders in a dialog and pick one. newInstance() stores the title,
 * start folder, button texts and a passthrough bundle as arguments. onCreateView() reads them,
 * wires the list and the OK and Cancel buttons to their listeners, and calls refreshListing(),
 * which builds entries from currentFolder and hands them to the adapter. The adapter draws each
 * entry as a row with an icon, a name, and for files a date and size. onActivityCreated() takes
 * the target fragment as the FileSelectedListener and keeps its request code.
 */
package com.evravex.spconnect3;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class FolderPickerDialogFragment extends BaseDialogFragment {
    /**
     * Parent of currentFolder, shown as the "[..]" row on top; null at a file-system root, and
     * then no such row is added.
     */
    File parentFolder;
    /**
     * Set to the external storage directory each time the fragment is created.
     */
    File rootFolder;
    File currentFolder;
    /**
     * Cast from the target fragment in onActivityCreated(); a target that does not implement
     * FileSelectedListener throws ClassCastException.
     */
    FileSelectedListener folderListener;
    int requestCode;
    private ListView listView;
    private TextView pathLabel;
    private FileListAdapter adapter;
    /**
     * The current listing: the parent row if there is one, then sorted folders, then sorted files.
     * The adapter holds this same list, not a copy.
     */
    List<File> entries;
    private SyncTask loadTask = null;

    public static interface FileSelectedListener {
        public abstract void onFileSelected(File file, Bundle passthroughBundle, int requestCode);
    }

    /**
     * Rebuilds the listing for currentFolder and passes it to the adapter; pathLabel and adapter
     * must already exist, so this can only run after onCreateView() has set them.
     */
    final void refreshListing() {
        pathLabel.setText(currentFolder.getAbsolutePath());

        Comparator<File> comparator = new FileNameComparator(this);

        // Folders first (with the parent entry on top), then files
        List<File> temp = null;
        temp = FileUtils.getFolders(currentFolder);
        Collections.sort(temp, comparator);
        // entries becomes the list that FileUtils.getFolders() returned, so the parent row and the
        // files are added into that list, and it must support add().
        entries = temp;
        if (parentFolder != null) {
            // Inserted after sorting so the parent row stays on top whatever its name.
            entries.add(0, parentFolder);
        }
        temp = FileUtils.getFiles(currentFolder);
        Collections.sort(temp, comparator);
        entries.addAll(temp);

        adapter.setFiles(entries);
    }

    // ================================================================================
    // Lifecycle
    // ================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the root is set here; the folder actually listed first comes from the arguments.
        rootFolder = Environment.getExternalStorageDirectory();
    }

    // ================================================================================
    // Static Factory
    // ================================================================================
    public static FolderPickerDialogFragment newInstance(String title, File startFolder, String negButtonText, String posButtonText, Bundle passthroughBundle) {
        FolderPickerDialogFragment frag = new FolderPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("folder", startFolder);
        args.putString("negButtonText", negButtonText);
        args.putString("posButtonText", posButtonText);
        // A null passthrough is stored as null, and getBundle() then returns null in
        // onCreateView().
        args.putBundle("passthrough", passthroughBundle);
        frag.setArguments(args);
        return frag;
    }

    // ================================================================================
    // Create Dialog
    // ================================================================================
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        folderListener = (FileSelectedListener) getTargetFragment();
        requestCode = getTargetRequestCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        getDialog().setTitle(title);

        String negButtonText = getArguments().getString("negButtonText");
        String posButtonText = getArguments().getString("posButtonText");
        // The start folder must be non-null, because getParentFile() is called on it next.
        currentFolder = (File) getArguments().getSerializable("folder");
        Bundle passthroughBundle = getArguments().getBundle("passthrough");

        // getParentFile() returns null for a root folder, which leaves out the "[..]" row.
        parentFolder = currentFolder.getParentFile();

        View layout = getActivity().getLayoutInflater().inflate(R.layout.folder_picker_dialog, null);

        // Choose path label (right below the dialog title)
        pathLabel = (TextView) layout.findViewById(R.id.lblPath);

        // Handle the list item clicks/taps
        listView = (ListView) layout.findViewById(R.id.list);
        // Row taps go to FolderPickerItemClickListener, which is given this fragment.
        listView.setOnItemClickListener(new FolderPickerItemClickListener(this));

        Button button = (Button) layout.findViewById(R.id.btnOK);
        button.setText(posButtonText);
        // OK taps go to DialogButtonClickListener together with the passthrough bundle read above.
        button.setOnClickListener(new DialogButtonClickListener(this, passthroughBundle));

        button = (Button) layout.findViewById(R.id.btnCancel);
        button.setText(negButtonText);
        button.setOnClickListener(new CancelClickListener(this));

        // On first creation entries is still null here; refreshListing() replaces the adapter's
        // list before setAdapter() attaches it, so getCount() never sees null.
        adapter = new FileListAdapter(getActivity(), entries);

        refreshListing();

        listView.setAdapter(adapter);

        return layout;
    }

    // ================================================================================
    // Inner Classes
    // ================================================================================
    private class FileListAdapter extends BaseAdapter {
        private Context context;
        private List<File> files;

        public FileListAdapter(Context context, List<File> children) {
            this.context = context;
            this.files = children;
        }

        /**
         * Takes the list by reference and asks the attached list view to redraw its rows.
         */
        public void setFiles(List<File> files) {
            this.files = files;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int i) {
            return files.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, since the rows have no stable key of their own.
            return i;
        }

        /**
         * Reuses convertView and the DocListViewHolder in its tag when one is given, and inflates
         * a new row only when none exists, so scrolling does not inflate rows again.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            DocListViewHolder holder;

            View rowView = convertView;

            if (convertView == null) // row view doesn't exist so inflate it
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.doclib_listitem_row, null);

                holder = new DocListViewHolder(rowView);
                rowView.setTag(holder);
            } else // row view exists so get tag (and values); no inflation since
            // already done
            {
                holder = (DocListViewHolder) rowView.getTag();
            }

            File file = (File) getItem(i);

            // Get values stored in ViewBuilder and set view values
            ImageView icon = holder.getDocTypeIcon();
            TextView filename = holder.getFilenameText();
            TextView date = holder.getModifiedTimeText();
            ImageView contextIcon = holder.getContextMenuIcon();

            String filenameStr = file.getName();
            try {
                filename.setText(filenameStr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The row layout's context-menu icon is hidden for every entry, but it still keeps its
            // space in the row.
            contextIcon.setVisibility(View.INVISIBLE);

            if (file.isDirectory()) {
                // File.compareTo compares abstract paths, so only the entry equal to parentFolder
                // is relabelled "[..]" and other folders keep their names.
                if ((parentFolder != null) && (file.compareTo(parentFolder) == 0)) {
                    filename.setText("[..]");
                }
                icon.setImageResource(R.drawable.folder);
                // Folders show no date; this also clears any text left over from a recycled file
                // row.
                date.setText("");
            } else {
                // File type
                icon.setImageResource(DocumentUtils.getFileIconResourceChecked(FileUtils.getFileExtension(filenameStr), false));

                // Modified date
                LocalDateTime dttm = new LocalDateTime(file.lastModified());
                String str = dttm.toString(DateTimeFormat.shortDateTime());

                // Size
                double dSize = file.length() / 1024.0;
                int kb = (int) Math.round(dSize);
                if (kb == 0) {
					kb = 1;
				}
                String strSize = Integer.toString(kb);

                // Gives text such as the short date-time followed by " (2KB)".
                str = String.format("%s (%s)", str, strSize + "KB");
                date.setText(str);
            }

            return rowView;
        }
    }
}
