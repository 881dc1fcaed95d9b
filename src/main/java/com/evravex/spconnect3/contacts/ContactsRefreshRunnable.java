/*
 * Resets the fragment's sync state, then tells the sync adapter its data changed so the list
 * redraws.
 */
package com.evravex.spconnect3.contacts;

class ContactsRefreshRunnable implements Runnable {

    final SyncedContactsFragment fragment;

    ContactsRefreshRunnable(SyncedContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.resetSync();
        fragment.syncAdapter.notifyDataSetChanged();
    }

}
