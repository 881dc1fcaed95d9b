/*
 * Handles the main contacts-sync switch. Turning it on first requests any missing contacts read or
 * write permission with code 6. With both permissions granted, it opens the subscription prompt
 * (dialog 37, request 32) when contacts sync has not been bought, or the setup dialog when no
 * synced item exists yet. Turning it off asks for delete confirmation (dialog 3, request 26), but
 * only when an item exists.
 */
package com.evravex.spconnect3.contacts;

import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import com.evravex.spconnect3.MyApp;

import java.util.ArrayList;

class SyncSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final ContactsSyncManagementFragment.SettingsAdapter adapter;

    SyncSwitchListener(ContactsSyncManagementFragment.SettingsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            ArrayList<String> permissions = new ArrayList<>();

            int result = android.support.v4.content.ContextCompat.checkSelfPermission(adapter.owner.getActivity(),
                    android.Manifest.permission.READ_CONTACTS);

            if (result != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.READ_CONTACTS);
            }

            result = android.support.v4.content.ContextCompat.checkSelfPermission(adapter.owner.getActivity(),
                    android.Manifest.permission.WRITE_CONTACTS);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.WRITE_CONTACTS);
            }
            // A missing permission stops the flow here; the fragment's onRequestPermissionsResult
            // picks it up again for code 6.
            if (permissions.size() > 0) {
                adapter.owner.requestPermissions(permissions.toArray(new String[permissions.size()]), 6);
            } else {
                if (!MyApp.hasContactsSync())
                    adapter.owner.createDialog(37, null, 32);
                else {
                    if (adapter.owner.syncedItem == null)
                        adapter.owner.showSyncSettingsDialog(29, adapter.owner.spList.title, 9, 17, 5, 60, true);
                }
            }
        } else {
            if (adapter.owner.syncedItem != null)
                adapter.owner.createDialog(3, null, 26);
        }
    }
}
