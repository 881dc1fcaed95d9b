/*
 * Packs the confirmed calendar sync settings into a Bundle and hands it, with the dialog's request
 * code, to the dialog's target listener. Title, two-way flag and the two intervals come from the
 * click. Color, day hours, reminder, category field and, when creating, the view and past-months
 * count are read from the dialog fragment at run time. Nothing is sent if no target listener is
 * set.
 */
package com.evravex.spconnect3.calendar;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

class SaveCalendarSyncRunnable implements Runnable
{
    final SaveButtonClickListener owner;
    final String title;
    final boolean twoWaySync;
    final int dayIntervalMinutes;
    final int nightIntervalMinutes;

    SaveCalendarSyncRunnable(SaveButtonClickListener owner, String title, boolean twoWaySync, int dayIntervalMinutes, int nightIntervalMinutes)
    {
        this.owner = owner;
        this.title = title;
        this.twoWaySync = twoWaySync;
        this.dayIntervalMinutes = dayIntervalMinutes;
        this.nightIntervalMinutes = nightIntervalMinutes;
    }

    @Override
    public void run() {
        if (owner.owner.targetListener != null){
            Bundle extras = new Bundle();
            extras.putString("title", title);
            extras.putBoolean("two_way_sync", twoWaySync);
            extras.putInt("color_index", owner.owner.colorIndex);
            extras.putInt("day_start_hour", owner.owner.dayStartHour);
            extras.putInt("day_end_hour", owner.owner.dayEndHour);
            extras.putInt("sync_interval_day_minutes", dayIntervalMinutes);
            extras.putInt("sync_interval_night_minutes", nightIntervalMinutes);
            // The reminder spinner position indexes reminderValues directly, so the spinner and
            // the array must stay in the same order.
            extras.putInt("reminder_minutes", owner.owner.reminderValues[owner.owner.reminderSpinner.getSelectedItemPosition()]);

            if (owner.owner.selectedCategoryField != null){
                extras.putParcelable("category_field", owner.owner.selectedCategoryField);

                // Only colors for items that are still among the selected field's choices are
                // passed on. For example, with choices [A, B] and colors {A:1, C:3}, only A:1 is
                // sent.
                HashMap<String, Integer> categoryItemColors = new HashMap<String, Integer>();
                for (Map.Entry<String, Integer> category : owner.owner.categoryItemColors.entrySet()) {
                    String categoryItem = category.getKey();
                    int colorIndex = category.getValue();

                    if (owner.owner.selectedCategoryField.choices.contains(categoryItem))
                        categoryItemColors.put(categoryItem, colorIndex);
                }
                extras.putSerializable("category_item_colors", categoryItemColors);
            }
            // The view and NumPastMonths keys are added only when creating, so a receiver handling
            // an edit won't find them.
            if (owner.owner.isCreate) {
                extras.putParcelable("view", owner.owner.selectedView);
                extras.putInt("NumPastMonths", owner.owner.pastMonthsValues[owner.owner.earlierEventsSpinner.getSelectedItemPosition()]);
            }
            owner.owner.targetListener.onConfirmed(extras, owner.owner.requestCode);

        }
    }
}
