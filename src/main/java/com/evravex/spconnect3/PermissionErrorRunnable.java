package com.evravex.spconnect3;

// Runnable used to show a message that external storage permissions are required.
class PermissionErrorRunnable implements Runnable {

    final SiteContentsFragment owner;

    PermissionErrorRunnable(SiteContentsFragment owner) {
        this.owner = owner;
    }

    public void run() {
        // An empty title is passed, so only the message is shown.
        owner.showMessageDialog("", owner.getString(R.string.external_storage_permissions_required));
    }
};
