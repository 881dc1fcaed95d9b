/*
 * Click handler for the calendar sync dialog whose onClick returns at once, acting on neither the
 * dialog nor the fragment.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {
    final CalendarSyncDialogFragment fragment;
    CancelDialogClickListener(CalendarSyncDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        return;
    }
}
