/*
 * Runnable that, when run, reports the properties fragment's current list item to its host as
 * deleted.
 */
package com.evravex.spconnect3;

class DeferredRefreshRunnable implements Runnable {

    final PropertiesFragment owner;

    DeferredRefreshRunnable(PropertiesFragment x) {
        owner = x;
    }

    @Override
    public void run() {
        owner.host.onItemDeleted(owner.listItem);
    }
}
