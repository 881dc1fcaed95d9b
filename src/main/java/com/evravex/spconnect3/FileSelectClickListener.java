/*
 * Opens an attachment when its row is tapped, but only in read-only mode: the row position picks
 * the attachment name, and that file is downloaded into the app's temp folder.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class FileSelectClickListener implements AdapterView.OnItemClickListener {
	final PropertiesFragment owner;

	FileSelectClickListener(
			PropertiesFragment propertiesFragment) {
		owner = propertiesFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		if (owner.readOnly) {

			String filename = owner.listItem.attachments.get(position);

			File localDir = MyApp.getTempDir();

			owner.startDownload(filename, localDir, false, 2);

		}
	}
}
