/*
 * Closes the activity that hosts the given fragment when it runs.
 */
package com.evravex.spconnect3;

class FinishActivityRunnable implements Runnable {
	final LocalFilesFragment owner;

	FinishActivityRunnable(
			LocalFilesFragment localFilesFragment) {
		owner = localFilesFragment;
	}

	@Override
	public void run() {
		owner.getActivity().finish();
	}
}
