/*
 * Handles Save in the sync settings dialog. It reads the inputs and checks the title against
 * existing contacts accounts. It then either shows an error and keeps the dialog open, or
 * schedules the result and closes the dialog.
 */
package com.evravex.spconnect3.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;
import com.evravex.spconnect3.FileUtils;

class SyncSettingsSaveListener implements View.OnClickListener {
    final ContactsSyncDialogFragment owner;
    final AlertDialog dialog;

    SyncSettingsSaveListener(ContactsSyncDialogFragment owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        // save values and dismiss
        EditText txtTitle = (EditText) this.owner.dialogView.findViewById(R.id.txtContactsTitle);
        String title = txtTitle.getText().toString();

        CheckBox chkTwoWaySync = (CheckBox) this.owner.dialogView.findViewById(R.id.chkTwoWaySync);
        boolean twoWaySync = chkTwoWaySync.isChecked();
        Spinner spnDayInterval = (Spinner) this.owner.dialogView.findViewById(R.id.spnContactsSyncDayInterval);
        // Spinner positions map through intervalOptions, so position 4 gives 60 minutes.
        int dayIntervalMinutes = this.owner.intervalOptions[spnDayInterval.getSelectedItemPosition()];
        Spinner spnNightInterval = (Spinner) this.owner.dialogView.findViewById(R.id.spnContactsSyncNightInterval);
        int nightIntervalMinutes = this.owner.intervalOptions[spnNightInterval.getSelectedItemPosition()];

        AccountManager mgr = AccountManager.get(MyApp.getAppContext());
        Account[] accounts = mgr.getAccountsByType("com.evravex.spconnect.contacts");
        boolean isDuplicate = false;
        // Case-sensitive match against every account of the contacts type; a title equal to any
        // existing account name counts as a duplicate.
        for (Account a : accounts) {
            if (org.apache.commons.lang3.StringUtils.equals(a.name, title))
                isDuplicate = true;
        }

        // Mode 30 accepts a title that matches an existing account; every other mode is stopped
        // here with a message.
        if (this.owner.mode != 30 && isDuplicate) {
            this.owner.showMessage("Account Name Exists", "Contacts account name exists. Please specify a different name.");
        } else {
            FileUtils.hideKeyboard(this.owner.getContext(), txtTitle);

            // The result is posted 100 ms later and the dialog is dismissed at once, so
            // onConfirmed runs after this dismiss call.
            new Handler().postDelayed(new SyncSettingsResultRunnable(this, title, twoWaySync, dayIntervalMinutes, nightIntervalMinutes), 100);
            dialog.dismiss();
        }
    }
}
