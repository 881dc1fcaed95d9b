/*
 * Reads which row is checked in a single-choice AlertDialog and starts the matching subscription
 * purchase: row 0 buys the monthly SKU, row 1 the yearly one.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

class SubscriptionChoiceClickListener implements DialogInterface.OnClickListener {

    final SyncedContactsFragment fragment;

    SubscriptionChoiceClickListener(SyncedContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog choiceAlert = (AlertDialog) dialog;
        ListView list = choiceAlert.getListView();
        // With no row checked this returns -1, so neither branch runs and no purchase starts.
        int pos = list.getCheckedItemPosition();
        if (pos == 0) {
            fragment.purchaseSubscription("contacts_sync_monthly", "subs");
        } else if (pos == 1) {
            fragment.purchaseSubscription("contacts_sync_yearly_2", "subs");
        }
    }

}
