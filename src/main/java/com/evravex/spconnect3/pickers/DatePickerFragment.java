/*
 * Shows the platform date picker, preset from a LocalDateTime argument, and reports the chosen
 * date to the target fragment. newInstance packs the date and an opaque params bundle into the
 * arguments. onCreateDialog reads them back and attaches a DatePickerListener. onActivityCreated
 * captures the target fragment and request code that the listener uses. Without a target fragment
 * the callback stays null, so a picked date is dropped.
 */
package com.evravex.spconnect3.pickers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.joda.time.LocalDateTime;

public class DatePickerFragment extends DialogFragment {

    public interface DateSetCallback {
        void onDateChosen(LocalDateTime a_newDate, Bundle a_params, int a_requestCode);
    }

    DatePickerFragment.DateSetCallback callback = null;
    public int requestCode;

    @Override
    public void onActivityCreated(Bundle a_savedInstanceState) {
        super.onActivityCreated(a_savedInstanceState);

        // The callback comes from the fragment obtained by getTargetFragment(), which must implement
        // DateSetCallback or this cast throws.
        callback = (DatePickerFragment.DateSetCallback)getTargetFragment();
        requestCode = getTargetRequestCode();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The date argument must be non-null because its fields are read without a check.
        // DatePickerDialog numbers months 0 to 11 while Joda uses 1 to 12, so March (3) is passed
        // as 2.
        LocalDateTime c = (LocalDateTime)getArguments().getSerializable("date");

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), new DatePickerListener(this, c, getArguments().getBundle("params")),
                c.getYear(), c.getMonthOfYear() - 1, c.getDayOfMonth());
    }

    /**
     * The params bundle is never read here. It is returned unchanged to onDateChosen so the caller
     * can tell its pickers apart.
     */
    public static DatePickerFragment newInstance(int title, LocalDateTime a_date, Bundle a_params) {
        DatePickerFragment frag = new DatePickerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("title", title);
        arguments.putSerializable("date", a_date);
        arguments.putBundle("params", a_params);
        frag.setArguments(arguments);
        return frag;
    }

}
