/*
 * Redraws the fragment's settings list, reaching the fragment through the
 * DialogDismissRefreshListener that posted it.
 */
package com.evravex.spconnect3.contacts;

class PostDialogRefreshRunnable implements Runnable {
    final DialogDismissRefreshListener owner;

    PostDialogRefreshRunnable(DialogDismissRefreshListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Refresh UI
        this.owner.owner.settingsAdapter.notifyDataSetChanged();
    }
}
