package com.evravex.spconnect3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The "local files" page of the main screen: the documents saved on the device (the local store),
 * folders first, each group sorted by name. A tapped file opens in an app that can view it; a
 * tapped folder is entered, and its "[..]" row leads back up. The page sits directly in the pager
 * and reloads its files each time it is shown.
 */
public class LocalFilesFragment extends BaseFragment2 {

	// the rows, in the order shown
	List<File> files = new ArrayList<File>();

	private View rootView;
	private ListView listView;
	private LocalFilesAdapter adapter;

	// the folder shown, and the row that leads back up from it (null at the local store itself)
	private File currentFolder;
	private File parentFolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts at the local store; loadFiles falls back to it whenever this folder is no longer
		// a directory.
		currentFolder = MyApp.getLocalStoreDir();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.local_files_fragment, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setEmptyView(rootView.findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new LocalFileItemClickListener(this));

		// The adapter wraps the files list itself, so loadFiles must refill that same list in
		// place and never replace it.
		adapter = new LocalFilesAdapter(getActivity(), files);
		listView.setAdapter(adapter);

		loadFiles();
	}

	@Override
	public String getTitle() {
		return getString(R.string.local_files);
	}

	/**
	 * Lists the folder shown again; when the device storage is not available the page stays empty
	 * and says so.
	 */
	public void loadFiles() {
		// Cleared even when storage is unavailable, so the page then shows its empty view.
		files.clear();

		if (MyApp.storageWritable) {
			LocalFileNameComparator comparator = new LocalFileNameComparator(this);
			// The folder may have been deleted meanwhile (e.g. the local store emptied).
			if (!currentFolder.isDirectory()) {
				currentFolder = MyApp.getLocalStoreDir();
			}
			// A parent row exists only below the local store, so the listing never leads above it.
			parentFolder = currentFolder.equals(MyApp.getLocalStoreDir()) ? null : currentFolder.getParentFile();

			if (parentFolder != null) {
				// The parent row comes first, above the folders and then the files.
				files.add(parentFolder);
			}
			List<File> folders = FileUtils.getFolders(currentFolder);
			Collections.sort(folders, comparator);
			files.addAll(folders);

			List<File> documents = FileUtils.getFiles(currentFolder);
			Collections.sort(documents, comparator);
			files.addAll(documents);
		}
		else {
			// Posted, so the error is shown after the current work on the main loop has finished
			// rather than in the middle of it.
			new Handler().post(new ShowStorageErrorRunnable(this));
		}

		// adapter is still null when loadFiles runs before onActivityCreated.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens a document with the app registered for its type (from the file extension); a folder
	 * is listed instead.
	 */
	void openItem(File file) {
		if (file.isDirectory()) {
			currentFolder = file;
			loadFiles();
			return;
		}

		String ext = FileUtils.getFileExtension(file.getName());
		String mimeType = FileUtils.getMimeType(ext);

		// An unknown extension gives no MIME type and falls through to the message dialog.
		if (mimeType != null) {
			Intent openInIntent = new Intent();
			openInIntent.setAction(Intent.ACTION_VIEW);
			openInIntent.setDataAndType(Uri.fromFile(file), mimeType);

			// Checked first because startActivity throws when no app can handle the intent.
			if (FileUtils.isIntentResolvable(getActivity(), openInIntent)) {
				startActivity(openInIntent);
				return;
			}
		}

		String title = getString(R.string.cannot_view_file_title);
		String message = getString(R.string.no_app_open_file) +
			"(ext = '" + ext + "', mimetype = " + mimeType + ")";
		showMessageDialog(title, message);
	}

	/**
	 * Rows reuse convertView, so every field is set on each call and reused rows never show stale
	 * text.
	 */
	private class LocalFilesAdapter extends ArrayAdapter<File> {

		LocalFilesAdapter(Context context, List<File> files) {
			super(context, R.layout.local_file_row, files);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				rowView = LayoutInflater.from(getContext()).inflate(R.layout.local_file_row, parent, false);
			}

			File file = getItem(position);
			ImageView icon = (ImageView) rowView.findViewById(R.id.imgDocType);
			TextView filename = (TextView) rowView.findViewById(R.id.txtFilename);
			TextView details = (TextView) rowView.findViewById(R.id.txtModifiedTime);

			if (file.isDirectory()) {
				// Only the row equal to parentFolder is labelled "[..]"; other folders show their
				// own name.
				filename.setText(file.equals(parentFolder) ? "[..]" : file.getName());
				icon.setImageResource(R.drawable.folder);
				details.setText("");
			}
			else {
				filename.setText(file.getName());
				icon.setImageResource(DocumentUtils.getFileIconResourceChecked(FileUtils.getFileExtension(file.getName()), false));

				// modified date and size, at least 1 KB
				String modified = new LocalDateTime(file.lastModified()).toString(DateTimeFormat.shortDateTime());
				// Rounded to whole KB with a floor of 1: 0 and 300 bytes show 1KB, and 1536 bytes
				// show 2KB.
				int kb = Math.max(1, (int) Math.round(file.length() / 1024.0));
				details.setText(String.format("%s (%s)", modified, kb + "KB"));
			}

			return rowView;
		}
	}
}
