/*
 * Handles taps in the synced contacts list. A row of the special view type either asks for
 * whichever of READ_CONTACTS and WRITE_CONTACTS is missing or, when both are held, goes straight
 * on to query the in-app SKUs. Any other row opens ContactsSyncManagementFragment for its contact.
 */
package com.evravex.spconnect3.contacts;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

class ContactsItemClickListener implements AdapterView.OnItemClickListener {

    final SyncedContactsFragment fragment;

    ContactsItemClickListener(SyncedContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows of view type 2 start the upgrade flow, which needs contacts permissions first
        if (fragment.listView.getAdapter().getItemViewType(position) == 2) {
            // Collects only the permissions not yet granted, so the list holds zero, one or two
            // entries and the system prompt shows only those.
            List<String> neededPermissions = new ArrayList<>();
            if (android.support.v4.content.ContextCompat.checkSelfPermission(fragment.getActivity(), permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                neededPermissions.add(permission.READ_CONTACTS);
            if (android.support.v4.content.ContextCompat.checkSelfPermission(fragment.getActivity(), permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                neededPermissions.add(permission.WRITE_CONTACTS);

            if (neededPermissions.size() > 0) {
                String[] neededPermArray = new String[neededPermissions.size()];
                neededPermissions.toArray(neededPermArray);
                // Request code 6 identifies this request when the fragment's permission result
                // callback fires.
                fragment.requestPermissions(neededPermArray,
                    6);
            } else {
                fragment.queryInAppSkus();
            }
        } else {
            // Any other row must hold a SyncedContactEntry; its contact and position go into the
            // new fragment's arguments.
            SyncedContactsFragment.SyncedContactEntry item = (SyncedContactsFragment.SyncedContactEntry)fragment.listView.getAdapter().getItem(position);
            Bundle args = new Bundle();
            args.putParcelable("splist", item.contact);
            args.putInt("synced_contacts_item_id", item.position);
            fragment.showFragment(fragment, ContactsSyncManagementFragment.class.getName(), args, "ContactsSyncManagementFragment");
        }
    }
}
