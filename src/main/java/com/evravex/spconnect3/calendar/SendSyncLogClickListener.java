/*
 * Prepares an email with the calendar's sync log attached and starts it through the parent
 * fragment, but only when an installed activity can handle the intent. The message body lists the
 * app version, the site's full server version from SiteDatabase, and the synced calendar's
 * toString.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;
import android.content.Intent;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.FileUtils;
import com.evravex.spconnect3.SiteDatabase;

import java.io.File;

class SendSyncLogClickListener implements DialogInterface.OnClickListener {
    final SyncedCalendarFragment owner;

    SendSyncLogClickListener(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // AppLog.debug yields a log file path or null. With null, no File is built and null is
        // passed in its place.
        String fileName = AppLog.debug(200, owner.syncedItemId);
        String subject = "SPConnect Calendar Sync Log File";
        String message = String.format("\nSPConnect Version: %s\nSharePoint Version: %s\nSyncedCalendarItem: %s", "1.15",
                SiteDatabase.getInstance().getFullSharePointVersion(owner.site.id), owner.syncedCalendar.toString());
        String email = "support@mail.example";
        Intent intent = FileUtils.createEmailIntent(fileName != null ? new File(fileName) : null, subject, message, email);

        // Checking queryIntentActivities first keeps startActivity from throwing
        // ActivityNotFoundException. When no handler exists, the tap does nothing.
        boolean mailReady = owner.getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
        if (mailReady) {
            owner.getParentFragment().startActivity(intent);
        }
    }
}
