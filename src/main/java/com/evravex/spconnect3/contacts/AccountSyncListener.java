/*
 * Turns automatic contacts sync on or off for one device account when its settings-row switch
 * changes, then sets the row's status text to match.
 */
package com.evravex.spconnect3.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evravex.spconnect3.R;

class AccountSyncListener implements CompoundButton.OnCheckedChangeListener {

    final ContactsSyncManagementFragment.SettingsAdapter adapter;
    final Account account;
    final TextView statusText;

    AccountSyncListener(ContactsSyncManagementFragment.SettingsAdapter adapter, Account account, TextView txt) {
        this.adapter = adapter;
        this.account = account;
        statusText = txt;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The system setting and the status text are both set from the same flag, so the text
        // always shows the state just written.
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, b);
        if (b)
            statusText.setText(R.string.sync_is_enabled);
        else
            statusText.setText(R.string.sync_is_disabled);
    }
}
