/*
 * Redraws the fragment's settings list, reaching the fragment through the
 * SubscriptionChoiceListener that posted this.
 */
package com.evravex.spconnect3.contacts;

class SubscriptionRefreshRunnable implements Runnable {
    final SubscriptionChoiceListener owner;

    SubscriptionRefreshRunnable(SubscriptionChoiceListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.owner.settingsAdapter.notifyDataSetChanged();
    }
}
