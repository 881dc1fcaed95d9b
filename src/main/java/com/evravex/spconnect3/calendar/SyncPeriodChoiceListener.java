/*
 * Handles a choice in a single-choice sync-period dialog. Checked row 0 needs the monthly
 * subscription and row 1 the yearly one; any other row counts as purchased. When the chosen plan
 * is not owned, the owner's list is refreshed 100 ms later.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

class SyncPeriodChoiceListener implements DialogInterface.OnClickListener {
    final SyncedCalendarFragment owner;

    SyncPeriodChoiceListener(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean purchased = true;
        AlertDialog alert = (AlertDialog)dialog;
        ListView listView = alert.getListView();
        // getCheckedItemPosition returns -1 when nothing is checked, which matches neither row and
        // so counts as purchased.
        int selectedItem = listView.getCheckedItemPosition();

        if (selectedItem == 0) {
            purchased = owner.hasSubscription("calendar_sync_monthly", "subs");
        }
        else if (selectedItem == 1) {
            purchased = owner.hasSubscription("calendar_sync_yearly", "subs");
        }

        if (!purchased) {
            new Handler().postDelayed(new DelayedListRefreshAfterChoice(this), 100);
        }
    }
}
