/*
 * Runs when the fragment's button is clicked: it always deletes temp files first, then either
 * starts a check-in task or, without check-in, saves or closes by mode.
 */
package com.evravex.spconnect3;

import android.view.View;

class ActionButtonListener implements View.OnClickListener {
	final PropertiesFragment owner;

	ActionButtonListener(PropertiesFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onClick(View v) {

        FileUtils.deleteTempFiles(owner.getActivity());

		if (owner.checkinOnExit){

			ListItem item =  owner.listItem;
			String comment = owner.comments;

			// Check-in runs as SyncTask request code 35, using the item's encoded absolute URL and
			// the fragment's comments.
			owner.currentTask = new SyncTask(35, owner,
					new CheckInRequest(owner.site, owner.siteUrl, item.encodedAbsUrl, comment));

	        // Execute the new update.
	        owner.currentTask.execute();

		}
		else {

		// Mode 0 saves and mode 1 closes the activity; any other mode does nothing.
		if (owner.mode == 0)
			owner.finishSave();
		else if (owner.mode == 1)
			owner.getActivity().finish();

		}
	 }
}
