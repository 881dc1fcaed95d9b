/*
 * Shows the platform time picker, preset from a LocalDateTime argument, and reports the chosen
 * time to the target fragment. newInstance stores the time and an opaque params bundle as
 * arguments. onCreateDialog attaches a TimePickerListener built from them. onActivityCreated
 * records the target fragment and request code for that listener. With no target fragment the
 * callback is null and the choice is dropped.
 */
package com.evravex.spconnect3.pickers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.joda.time.LocalDateTime;

public class TimePickerFragment extends DialogFragment {

    public interface TimeSetCallback {
        void onTimeChosen(LocalDateTime a_newTime, Bundle a_params, int a_requestCode);
    }

    TimePickerFragment.TimeSetCallback callback = null;
    public int requestCode;

    @Override
    public void onActivityCreated(Bundle a_savedInstanceState) {
        super.onActivityCreated(a_savedInstanceState);

        // The callback comes from the fragment obtained by getTargetFragment(), which must implement
        // TimeSetCallback or this cast throws.
        callback = (TimePickerFragment.TimeSetCallback)getTargetFragment();
        requestCode = getTargetRequestCode();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The argument must be non-null. The false flag below gives a 12-hour AM/PM display, but
        // the listener still receives hours from 0 to 23.
        LocalDateTime c = (LocalDateTime)getArguments().getSerializable("date");

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), new TimePickerListener(this, c, getArguments().getBundle("params")),
                c.getHourOfDay(), c.getMinuteOfHour(), false);
    }

    /**
     * The params bundle is not inspected here. It comes back untouched in onTimeChosen, letting
     * the caller match the result to its request.
     */
    public static TimePickerFragment newInstance(int title, LocalDateTime a_date, Bundle a_params) {
        TimePickerFragment frag = new TimePickerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("title", title);
        arguments.putSerializable("date", a_date);
        arguments.putBundle("params", a_params);
        frag.setArguments(arguments);
        return frag;
    }

}
