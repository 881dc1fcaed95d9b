/*
 * Opens the tapped local file; the row position indexes the fragment's files list, so that list
 * must stay in step with the adapter's rows.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class LocalFileItemClickListener implements AdapterView.OnItemClickListener {
	final LocalFilesFragment owner;

	LocalFileItemClickListener(
			LocalFilesFragment fileFragment) {
		owner = fileFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		File file = owner.files.get(position);

		owner.openItem(file);

	}
}
