/*
 * Shows a message dialog on the host with an empty title, saying that external storage permission
 * is required.
 */
package com.evravex.spconnect3;

class PermissionDeniedRunnable implements Runnable {
    final DocLibFragment host;

    PermissionDeniedRunnable(DocLibFragment owner) {
        host = owner;
    }

    @Override
    public void run() {
        host.showMessageDialog("", host.getString(R.string.external_storage_permissions_required));
    }
}
