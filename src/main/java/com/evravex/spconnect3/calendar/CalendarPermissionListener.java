/*
 * Reacts to the on/off switch for calendar sync in the synced-calendar settings list, working
 * entirely through the adapter's fragment. Turning it on first requests any calendar read/write
 * permission not yet granted. With both held, it shows a dialog if calendar sync is unavailable,
 * or, when no calendar is synced yet, either starts a list-loading task (categories not loaded) or
 * opens the settings dialog with default values. Turning it off shows a dialog only when a synced
 * calendar exists.
 */
package com.evravex.spconnect3.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.CompoundButton;

import com.evravex.spconnect3.ListLoadTask;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.SyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CalendarPermissionListener implements CompoundButton.OnCheckedChangeListener {
	final SyncedCalendarFragment.SettingsAdapter adapter;

	CalendarPermissionListener(SyncedCalendarFragment.SettingsAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			List<String> permissions = new ArrayList<String>();
			// Each permission is checked on its own, so the request names only what is missing:
			// with read granted but write not, the array holds just WRITE_CALENDAR.
			if (ContextCompat.checkSelfPermission(adapter.fragment.getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_CALENDAR);
			}
			if (ContextCompat.checkSelfPermission(adapter.fragment.getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_CALENDAR);
			}

			if (permissions.size() > 0) {
				String[] permArray = permissions.toArray(new String[permissions.size()]);
				// The answer arrives later through the fragment's permission-result callback with
				// this request code; nothing else happens on this toggle.
				adapter.fragment.requestPermissions(permArray, 7);
			}
			else {
				if (!MyApp.hasCalendarSync()) {
					adapter.fragment.createDialog(37, null, 32);
				}
				else {
					// When a synced calendar already exists, switching on does nothing more.
					if (adapter.fragment.syncedCalendar == null) {
						// The settings dialog needs the loaded categories, so without them a list
						// load runs instead, kept in currentTask on the fragment.
						if (adapter.fragment.categories == null) {
							adapter.fragment.currentTask = new SyncTask(54, adapter.fragment, new ListLoadTask(adapter.fragment.site, adapter.fragment.site.url, adapter.fragment.spList.rootFolder, MyApp.useCache));
							adapter.fragment.currentTask.execute();
						}
						else {
							// The map starts empty, so the dialog opens with no preselected
							// entries.
							HashMap<String, Integer> initialSelections = new HashMap<String, Integer>();
							int typeIndex = adapter.fragment.findCategoryIndex();
							adapter.fragment.showCalendarSettingsDialog(24,
									adapter.fragment.spList.title,
									adapter.fragment.findFreeColorIndex(), 9, 17, 5, 60, true, -1, adapter.fragment.categories, typeIndex, initialSelections, adapter.fragment.views,
									null, 1);
						}
					}
				}
			}
		}
		else {
			// Switching off with no synced calendar does nothing.
			if (adapter.fragment.syncedCalendar != null) {
				adapter.fragment.createDialog(3, null, 26);
			}
		}
	}

}
