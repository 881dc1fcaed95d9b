/*
 * Handles the save button of the calendar sync dialog. It reads the title, the two-way flag and
 * the day and night sync intervals from the dialog view, and rejects a title that matches an
 * existing calendar account name. Otherwise it hides the keyboard, schedules
 * SaveCalendarSyncRunnable and dismisses the dialog. The runnable reads the rest of the settings
 * from the dialog fragment when it fires.
 */
package com.evravex.spconnect3.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.evravex.spconnect3.FileUtils;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;

class SaveButtonClickListener implements View.OnClickListener
{
    final CalendarSyncDialogFragment owner;
    final AlertDialog dialog;

    SaveButtonClickListener(CalendarSyncDialogFragment owner, AlertDialog dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        EditText editTitle = (EditText)owner.dialogView.findViewById(R.id.txtCalendarTitle);
        final String title = editTitle.getText().toString();

        CheckBox checkboxTwoWaySync = (CheckBox)owner.dialogView.findViewById(R.id.chkTwoWaySync);
        final boolean twoWaySync = checkboxTwoWaySync.isChecked();

        Spinner daySpinner = (Spinner)owner.dialogView.findViewById(R.id.spnCalendarSyncDayInterval);
        // The spinner position indexes syncIntervalValues directly, so the spinner entries must
        // line up one-to-one with that array. For example, position 2 yields syncIntervalValues[2]
        // minutes.
        final int dayIntervalMinutes = owner.syncIntervalValues[daySpinner.getSelectedItemPosition()];

        Spinner nightSpinner = (Spinner)owner.dialogView.findViewById(R.id.spnCalendarSyncNightInterval);
        final int nightIntervalMinutes = owner.syncIntervalValues[nightSpinner.getSelectedItemPosition()];

        // check for duplicate account
        AccountManager accountManager = AccountManager.get(MyApp.getAppContext());
        Account[] accounts = accountManager.getAccountsByType("com.evravex.spconnect.calendar");
        boolean duplicateAccount = false;
        for (Account account : accounts)
        {
            // StringUtils.equals is null-safe and case-sensitive, so a name differing only in
            // letter case does not count as a duplicate.
            if (org.apache.commons.lang3.StringUtils.equals(account.name, title))
               duplicateAccount = true;
        }

        // on a duplicate name, show an error and keep the dialog open (except for request code 25)
        if (owner.requestCode != 25 && duplicateAccount){
            // Returning here keeps the dialog open so the title can be changed. The check is
            // skipped entirely for request code 25, so that request may keep a name that is
            // already taken.
            owner.showMessage("Account Name Exists", "Calendar account name exists. Please specify a different name.");
            return;
        }

        // hide the keyboard
        FileUtils.hideKeyboard(owner.getContext(), editTitle);

        // pass the selection on after a short delay and close the dialog
        Handler handler = new Handler();
        // The runnable is posted with a 100 ms delay, so the dismiss below runs first and the
        // confirm callback comes afterward. The posted values are fixed now, but color, hours,
        // reminder and category state are read from the fragment only when it fires.
        handler.postDelayed(new SaveCalendarSyncRunnable(this, title, twoWaySync, dayIntervalMinutes,
                            nightIntervalMinutes), 100);

        dialog.dismiss();
    }
}
