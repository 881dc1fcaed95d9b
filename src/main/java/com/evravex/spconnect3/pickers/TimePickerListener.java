/*
 * Converts the hour and minute picked in the dialog into a LocalDateTime and forwards it, with the
 * caller's params and request code, to the fragment's callback.
 */
package com.evravex.spconnect3.pickers;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import org.joda.time.LocalDateTime;

class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

    final TimePickerFragment fragment;
    final LocalDateTime time;
    final Bundle params;

    TimePickerListener(TimePickerFragment a_frag, LocalDateTime a_time, Bundle a_params) {
        fragment = a_frag;
        time = a_time;
        params = a_params;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // A null callback means there is no target fragment, so nothing is reported.
        if (fragment.callback != null) {
            // Keeps the original date and zeroes seconds and milliseconds, so 10:15:42.300 with a
            // pick of 9:05 becomes 09:05:00.000.
            LocalDateTime toReturn = time.withTime(hourOfDay, minute, 0, 0);
            fragment.callback.onTimeChosen(toReturn, params, fragment.requestCode);
        }
    }
}
