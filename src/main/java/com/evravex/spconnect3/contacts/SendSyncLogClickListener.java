/*
 * Builds a support email for contacts sync. It exports the app log to a file and writes a body
 * with the app version, each site's SharePoint version and each synced contact. It starts the mail
 * Intent only if some activity can handle it.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.SiteDatabase;
import com.evravex.spconnect3.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;

class SendSyncLogClickListener implements DialogInterface.OnClickListener {

    final SyncedContactsFragment fragment;

    SendSyncLogClickListener(SyncedContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        File logFile = AppLog.exportLog(201);

        String logMessage = String.format("\nSPConnect Version: %s", "1.15");
        SiteDatabase db = SiteDatabase.getInstance();
        List<SiteConnection> sites = db.getSites(-1);
        // Adds one line per site: site id 3, for example, gives "\nSharePoint version:<full
        // version> for site:3".
        for (SiteConnection sc : sites) {
            logMessage = logMessage + String.format("\nSharePoint version:%s for site:%d", db.getFullSharePointVersion(sc.id), sc.id);
        }

        Collection<SyncedContactsStore.SyncedContact> allContacts = SyncedContactsStore.getInstance().getAllContacts();
        // Each contact's toString becomes one line, so the body grows with the number of synced
        // contacts.
        for (SyncedContactsStore.SyncedContact item : allContacts) {
            logMessage = logMessage + String.format("\nSyncedContactsItem:%s", item.toString());
        }

        Intent mailIntent = FileUtils.createEmailIntent(
            logFile,
            "SPConnect Contacts Sync Log File",
            logMessage,
            "support@vendor.example");

        PackageManager pm = fragment.getActivity().getPackageManager();
        // Checking for a handler avoids the ActivityNotFoundException that startActivity throws
        // when no app accepts the Intent; with no mail app, nothing happens.
        int mailApps = pm.queryIntentActivities(mailIntent, 0).size();

        if (mailApps > 0) {
            fragment.getParentFragment().startActivity(mailIntent);
        }
    }

}
