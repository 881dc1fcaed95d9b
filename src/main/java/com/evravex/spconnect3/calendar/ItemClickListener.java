/*
 * Dispatches taps on the synced calendar's option list by fixed row position. Row 1 opens the
 * editor, row 3 starts a sync, row 4 shows the sync log and row 5 opens the calendar settings
 * dialog; other rows do nothing. The settings dialog needs the list's category fields, so when
 * they are not yet loaded, row 5 starts a list-load task with code 54 instead of opening the
 * dialog.
 */
package com.evravex.spconnect3.calendar;

import android.view.View;
import android.widget.AdapterView;

import com.evravex.spconnect3.ListLoadTask;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.SyncTask;

import java.util.HashMap;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final SyncedCalendarFragment owner;

    ItemClickListener(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 1) {
            owner.openEditor();
        }
        else if (position == 3) {
            owner.triggerSync();
        }
        else if (position == 4) {
            owner.showSyncLog();
        }
        else if (position == 5) {
            if (owner.categories == null) {
                owner.currentTask = new SyncTask(54, owner, new ListLoadTask(owner.site, owner.site.url, owner.spList.rootFolder, MyApp.useCache));
                owner.currentTask.execute();
            }
            else {
                // The dialog is pre-filled from the stored calendar. The stored day start and end
                // are divided by 60, so 480 becomes hour 8 and 1080 becomes 18. Two-way sync
                // counts as on when readOnly is 0.
                int defaultColor = owner.getCalendarColor(owner.syncedCalendar.name, "com.evravex.spconnect.calendar");
                HashMap<String, Integer> itemColors = CalendarCategoryStore.getInstance().getCategoryColors(owner.syncedCalendar.calendarId);

                int categoryFieldIndex = owner.findCategoryIndex();
                owner.showCalendarSettingsDialog(25, owner.syncedCalendar.name, defaultColor, owner.syncedCalendar.dayStartTime / 60,
                        owner.syncedCalendar.dayEndTime / 60, owner.syncedCalendar.syncDayInterval, owner.syncedCalendar.syncNightInterval, owner.syncedCalendar.readOnly == 0,
                        owner.syncedCalendar.reminderMinutes, owner.categories, categoryFieldIndex, itemColors,
                        owner.views, owner.syncedCalendar.viewName, owner.syncedCalendar.numPastMonths);
            }
        }
    }
}
