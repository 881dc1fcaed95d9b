/*
 * Starts sync setup for the owner fragment's list, but only while no synced calendar exists yet.
 * If calendar sync is off, it shows a dialog instead. If categories are not loaded, it starts a
 * SyncTask that loads the list and stores it in owner.currentTask. Otherwise it opens the calendar
 * settings dialog with the list's title, categories and views. When sync is on and a calendar is
 * already synced, nothing happens.
 */
package com.evravex.spconnect3.calendar;

import com.evravex.spconnect3.ListLoadTask;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.SyncTask;

import java.util.HashMap;

class SyncStarter implements Runnable {
    final SyncedCalendarFragment owner;

    SyncStarter(SyncedCalendarFragment a_owner) {
        owner = a_owner;
    }

    @Override
    public void run() {
        if (!MyApp.hasCalendarSync()) {
            owner.createDialog(37, null, 32);
        } else if (owner.syncedCalendar == null) {
            if (owner.categories == null) {
                owner.currentTask = new SyncTask(54,
                        owner, new ListLoadTask(owner.site, owner.site.url, owner.spList.rootFolder, MyApp.useCache));
                owner.currentTask.execute();
            } else {
                HashMap<String, Integer> views = new HashMap<>();
                int catIndex = owner.findCategoryIndex();
                owner.showCalendarSettingsDialog(24,
                        owner.spList.title, owner.findFreeColorIndex(), 9,
                        17, 5, 60, true, -1,
                        owner.categories, catIndex, views, owner.views, null, 1);
            }
        }
    }
}
