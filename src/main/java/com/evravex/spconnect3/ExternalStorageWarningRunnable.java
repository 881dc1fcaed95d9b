/*
 * Runnable that shows a message dialog with no title, telling the user that external storage
 * permissions are required.
 */
package com.evravex.spconnect3;

class ExternalStorageWarningRunnable implements Runnable {

    final PropertiesFragment owner;

    ExternalStorageWarningRunnable(PropertiesFragment x) {
        owner = x;
    }

    @Override
    public void run() {
        owner.showMessageDialog("", owner.getString(R.string.external_storage_permissions_required));
    }
}
