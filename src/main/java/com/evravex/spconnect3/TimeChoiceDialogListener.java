/*
 * Opens a new event with the first content type's id and the start time picked from times. The
 * description flag is true only for the first choice.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

import org.joda.time.LocalDateTime;

class TimeChoiceDialogListener implements DialogInterface.OnClickListener {
    final CalendarFragment fragment;
    final LocalDateTime[] times;

    TimeChoiceDialogListener(CalendarFragment fragment, LocalDateTime[] times) {
        this.fragment = fragment;
        this.times = times;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean description = which == 0;
        this.fragment.openNewEvent(((ContentType) this.fragment.contentTypes.get(0)).contentTypeId, this.times[which], description, null);
    }
}
