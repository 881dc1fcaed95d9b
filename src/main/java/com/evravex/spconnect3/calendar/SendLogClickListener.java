/*
 * Builds a support email with the exported app log attached. Its body lists the app version, the
 * SharePoint version of each stored site and every synced calendar entry. The email is started
 * only when some activity can handle the intent.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.FileUtils;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.SiteDatabase;

import java.io.File;
import java.util.List;

class SendLogClickListener implements DialogInterface.OnClickListener
{
    final SyncedCalendarsFragment owner;

    SendLogClickListener(SyncedCalendarsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File logFile = AppLog.exportLog(200);
        String subject = "SPConnect Calendar Sync Log File";
        String body = String.format("\nSPConnect Version: %s", "1.15");

        // store SharePoint site versions
        SiteDatabase database = SiteDatabase.getInstance();
        // Each site from getSites(-1) adds one body line holding its id and full SharePoint
        // version.
        for (SiteConnection site : database.getSites(-1)) {
            body = body + String.format("\nSharePoint version:%s for site:%d", database.getFullSharePointVersion(site.id), site.id);
        }

        // store synced calendar info
        SyncedCalendarStore calendarStore = SyncedCalendarStore.getInstance();
        List<SyncedCalendarStore.SyncedCalendar> entries = calendarStore.getAll();
        for (SyncedCalendarStore.SyncedCalendar sc : entries){
            // Each synced calendar is written through its toString, so the body carries whatever
            // that method renders.
            body = body + String.format("\nSyncedCalenderItem:%s", sc.toString());
        }

        Intent emailIntent = FileUtils.createEmailIntent(logFile, subject, body, "support@support.example");
        PackageManager pm = owner.getActivity().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(emailIntent, 0);
        // With no matching activity installed, startActivity would throw
        // ActivityNotFoundException, so in that case the click does nothing.
        boolean isIntentSafe = activities.size() > 0;

        if (isIntentSafe) {
            // Started from the parent fragment, so this fragment must have a parent at this point.
            owner.getParentFragment().startActivity(emailIntent);
        }
    }
}
