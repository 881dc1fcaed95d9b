package com.evravex.spconnect3;

import android.content.DialogInterface;

import org.joda.time.LocalDateTime;

/**
 * The start time picked after a long press on the time grid opens a new event there; index 0 is
 * "All Day".
 */
class DateTimeChoiceListener implements DialogInterface.OnClickListener {
    final StartTimeLongClickListener owner;
    final LocalDateTime[] times;

    DateTimeChoiceListener(StartTimeLongClickListener owner, LocalDateTime[] times) {
        this.owner = owner;
        this.times = times;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CalendarFragment fragment = owner.owner;
        // which indexes times directly, so times must match the dialog's items one to one; index 0
        // also sets the all-day flag. The list's first content type is always used.
        fragment.openNewEvent(fragment.contentTypes.get(0).contentTypeId, times[which], which == 0, null);
    }
}
