/*
 * Keeps the dialog's day hours in step with the range bar and rewrites the label to show them.
 */
package com.evravex.spconnect3.contacts;

import com.evravex.spconnect3.R;
import com.appyvet.rangebar.RangeBar;

class DayRangeChangeListener implements RangeBar.OnRangeBarChangeListener {
    final ContactsSyncDialogFragment owner;

    DayRangeChangeListener(ContactsSyncDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onRangeChangeListener(RangeBar rangeBar, int leftIndex, int rightIndex, String leftValue, String rightValue) {
        // Pin indices are stored as hours directly, so moving the pins to 8 and 18 saves 8 and 18.
        owner.dayStartHour = leftIndex;
        owner.dayEndHour = rightIndex;

        String text = String.format("%s (%s - %s)", owner.getString(R.string.day_sync_interval), owner.formatHour(leftIndex), owner.formatHour(rightIndex));
        owner.dayRangeLabel.setText(text);
    }
}
