/*
 * Mirrors a switch onto the account's automatic-sync flag for the calendar provider authority,
 * then sets the status label to the matching text.
 */
package com.evravex.spconnect3.calendar;

import android.accounts.Account;
import android.content.ContentResolver;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evravex.spconnect3.R;

class SyncToggleListener implements CompoundButton.OnCheckedChangeListener {
	final Account syncAccount;
	final SyncedCalendarFragment.SettingsAdapter adapter;
	final TextView statusText;

	SyncToggleListener(SyncedCalendarFragment.SettingsAdapter adapter, Account syncAccount, TextView statusText) {
		this.adapter = adapter;
		this.syncAccount = syncAccount;
		this.statusText = statusText;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The flag is written before the label changes, so the text always describes the value
		// just applied for this account.
		ContentResolver.setSyncAutomatically(syncAccount, "com.android.calendar", isChecked);

		if (isChecked) {
			statusText.setText(R.string.sync_is_enabled);
		} else {
			statusText.setText(R.string.sync_is_disabled);
		}
	}
}
