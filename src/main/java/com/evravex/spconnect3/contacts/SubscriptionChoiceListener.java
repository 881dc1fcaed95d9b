/*
 * Starts a subscription purchase for the plan checked in the list dialog: row 0 is monthly and row
 * 1 is yearly.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

class SubscriptionChoiceListener implements DialogInterface.OnClickListener {
    final ContactsSyncManagementFragment owner;

    SubscriptionChoiceListener(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog must be the support-library AlertDialog, or this cast fails.
        AlertDialog ad = (AlertDialog) dialog;
        ListView lst = ad.getListView();
        int selectedIndex = lst.getCheckedItemPosition();
        // With no row checked this stays true and nothing happens; a purchase that did not start
        // triggers a list refresh 100 ms later.
        boolean purchaseInProgress = true;
        if (selectedIndex == 0)
            purchaseInProgress = this.owner.purchaseSubscription("contacts_sync_monthly", "subs");
        else if (selectedIndex == 1)
            purchaseInProgress = this.owner.purchaseSubscription("contacts_sync_yearly_2", "subs");
        if (!purchaseInProgress) {
            new Handler().postDelayed(new SubscriptionRefreshRunnable(this), 100);
        }
    }
}
