/*
 * Shows the external-storage-unavailable message in a dialog with an empty title.
 */
package com.evravex.spconnect3;

class ShowStorageErrorRunnable implements Runnable {
	final LocalFilesFragment owner;

	ShowStorageErrorRunnable(
			LocalFilesFragment localFilesFragment) {
		
		owner = localFilesFragment;
		
	}

	@Override
	public void run() {
		
		owner.showMessageDialog("", 
				owner.getString(R.string.external_storage_unavailable));
	}
}
