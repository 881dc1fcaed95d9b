/*
 * Starts a subscription purchase for the item checked in a single-choice support AlertDialog list.
 * The first item buys the monthly product and the second the yearly one, both with type subs.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;

class SubscriptionChoiceClickListener implements DialogInterface.OnClickListener
{
    final SyncedCalendarsFragment owner;

    SubscriptionChoiceClickListener(SyncedCalendarsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast requires the dialog to be a support AlertDialog. Any other position, including
        // -1 when nothing is checked, starts no purchase.
        int index = ((android.support.v7.app.AlertDialog)dialog).getListView().getCheckedItemPosition();
        if(index == 0)
            owner.purchaseSubscription("calendar_sync_monthly", "subs");
        else if (index == 1)
            owner.purchaseSubscription("calendar_sync_yearly", "subs");

    }
}
