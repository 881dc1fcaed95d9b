/*
 * Handles taps in the synced calendars list by row view type. A type 2 row checks calendar read
 * and write permissions: it requests any missing ones with request code 7, or loads subscription
 * products when both are granted. A type 1 row opens the management fragment for the tapped synced
 * calendar. Rows of any other view type are ignored.
 */
package com.evravex.spconnect3.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class SyncItemClickListener implements AdapterView.OnItemClickListener
{
    final SyncedCalendarsFragment owner;

    SyncItemClickListener(SyncedCalendarsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if(owner.listView.getAdapter().getItemViewType(position) == 2) {
            ArrayList<String> permissions = new ArrayList<>();
            // Each permission is checked on its own so only the missing ones are requested. For
            // example, with only read granted, the request holds just WRITE_CALENDAR.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(owner.getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_CALENDAR);
            if (android.support.v4.content.ContextCompat.checkSelfPermission(owner.getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.WRITE_CALENDAR);

            // request calendar permission
            if (permissions.size() > 0)
            {
                owner.requestPermissions(permissions.toArray(new String[permissions.size()]), 7);
            }
            else // calendar permission already granted
            {
                owner.loadSubscriptionProducts();
            }
        }
        else if (owner.listView.getAdapter().getItemViewType(position) == 1)
        {
            // Type 1 rows must hold CalendarRow items. The row's list info and calendar id become
            // the splist and synced_calendar_item_id arguments of the opened fragment.
            SyncedCalendarsFragment.CalendarRow row = (SyncedCalendarsFragment.CalendarRow) owner.listView.getAdapter().getItem(position);
            com.evravex.spconnect3.ListInfo currentSyncedCalendar = row.entry;

            Bundle args = new Bundle();
            args.putParcelable("splist", currentSyncedCalendar);
            args.putInt("synced_calendar_item_id", row.calendarId);
            owner.openFragment(owner, SyncedCalendarFragment.class.getName(), args, "CalendarSyncManagementFragment");
        }
    }
}
