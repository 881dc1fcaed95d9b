/*
 * Exports the contacts sync log and opens an email draft with it attached, adding app and
 * SharePoint version details and the synced item's state to the body.
 */
package com.evravex.spconnect3.contacts;

import android.content.DialogInterface;
import android.content.Intent;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.SiteDatabase;
import com.evravex.spconnect3.FileUtils;

import java.io.File;

class SendLogEmailListener implements DialogInterface.OnClickListener {
    final ContactsSyncManagementFragment owner;

    SendLogEmailListener(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 201 is the same log category that ContactsSyncTask writes to.
        File filename = AppLog.exportLog(201);
        String contactsDetails = this.owner.syncedItem.toString();
        Intent i = FileUtils.createEmailIntent(filename, "SPConnect Contacts Sync Log File", String.format("\nSPConnect Version: %s\nSharePoint Version: %s\nSyncedContactsItem: %s", "1.15", SiteDatabase.getInstance().getFullSharePointVersion(this.owner.site.id), contactsDetails), "support@mail.example");
        // The email is started only if some installed app can handle the intent; otherwise the
        // click does nothing.
        boolean isIntentSafe = this.owner.getActivity().getPackageManager().queryIntentActivities(i, 0).size() > 0;
        if (isIntentSafe)
            this.owner.getParentFragment().startActivity(i);
    }
}
