/*
 * Turns the day picked in the dialog back into a LocalDateTime and passes it, together with the
 * caller's params and request code, to the fragment's callback.
 */
package com.evravex.spconnect3.pickers;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;

import org.joda.time.LocalDateTime;

class DatePickerListener implements DatePickerDialog.OnDateSetListener {

    final DatePickerFragment fragment;
    final LocalDateTime time;
    final Bundle params;

    DatePickerListener(DatePickerFragment a_frag, LocalDateTime a_time, Bundle a_params) {
        fragment = a_frag;
        time = a_time;
        params = a_params;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // A null callback means the fragment had no target, so the pick is silently ignored.
        if (fragment.callback != null) {
            // withDate keeps the original time of day, and dialog month 2 becomes month 3.
            LocalDateTime toReturn = time.withDate(year, month + 1, day);
            fragment.callback.onDateChosen(toReturn, params, fragment.requestCode);
        }
    }
}
