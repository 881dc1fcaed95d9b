/*
 * Keeps the dialog's day start and end hours in step with the range bar thumbs and rewrites the
 * range label to match.
 */
package com.evravex.spconnect3.calendar;

import com.evravex.spconnect3.R;
import com.appyvet.rangebar.RangeBar;

class DayHourRangeChangeListener implements RangeBar.OnRangeBarChangeListener
{
    final CalendarSyncDialogFragment owner;

    DayHourRangeChangeListener(CalendarSyncDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onRangeChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex, String leftThumbValue, String rightThumbValue) {
        // The thumb indexes, not their string values, become the hours. The label formats those
        // same indexes with formatHour, so the stored hours and the shown text agree.
        owner.dayStartHour = leftThumbIndex;
        owner.dayEndHour = rightThumbIndex;

        String title = String.format("%s (%s - %s)", owner.getString(R.string.day_sync_interval), owner.formatHour(leftThumbIndex), owner.formatHour(rightThumbIndex));
        owner.dayRangeLabel.setText(title);
    }
}
