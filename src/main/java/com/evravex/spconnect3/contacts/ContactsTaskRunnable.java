/*
 * Runnable that makes the fragment build its sync adapter when it is run.
 */
package com.evravex.spconnect3.contacts;

class ContactsTaskRunnable implements Runnable {

    final SyncedContactsFragment fragment;

    ContactsTaskRunnable(SyncedContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.buildSyncAdapter();
    }

}
