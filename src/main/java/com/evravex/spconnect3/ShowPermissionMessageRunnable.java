/*
 * Wraps the owner TreeFragment's showMessageDialog call with the
 * external_storage_permissions_required message, so it can be posted and run later.
 */
package com.evravex.spconnect3;

class ShowPermissionMessageRunnable implements Runnable {
	final TreeFragment owner;
	
	ShowPermissionMessageRunnable (TreeFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.showMessageDialog("", owner.getString(R.string.external_storage_permissions_required));
	}
}
