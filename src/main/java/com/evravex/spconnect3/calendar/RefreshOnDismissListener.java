/*
 * Dialog click listener that, for any button, posts DelayedListRefreshRunnable 100 ms later. The
 * Handler it uses is bound to the looper of the thread handling the click, so the owner's list
 * redraws after the dialog handles the click.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;
import android.os.Handler;

class RefreshOnDismissListener implements DialogInterface.OnClickListener {
    final SyncedCalendarFragment owner;

    RefreshOnDismissListener(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new Handler().postDelayed(new DelayedListRefreshRunnable(this), 100);
    }
}
