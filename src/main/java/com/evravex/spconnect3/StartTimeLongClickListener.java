/*
 * Long-press handler on a calendar slot that offers start times for a new event, built from the
 * LocalDateTime stored in the view's tag.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.view.View;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

class StartTimeLongClickListener implements View.OnLongClickListener {

    final CalendarFragment owner;

    StartTimeLongClickListener(CalendarFragment x) {
        owner = x;
    }


    @Override
    public boolean onLongClick(View v) {

        // Prompt for start time
        LocalDateTime startEdit = (LocalDateTime) v.getTag();

        // The window starts one hour before the slot's hour, clamped at 0; for any hour from 0 to
        // 23 it covers two hours.
        int anchorIndex = startEdit.getHourOfDay() - 1 >= 0 ? startEdit.getHourOfDay() - 1 : 0;
        int endIndex = anchorIndex + 1 > 23 ? 23 : anchorIndex + 1;
        int hours =  endIndex - anchorIndex + 1;
        // Four quarter-hour entries per hour; for a 9:00 slot this gives 8:00 through 9:45, plus
        // "All Day" at index 0.
        int count = hours * 4;
        String[] timeList = new String[count + 1];
        LocalDateTime[] timeObjects = new LocalDateTime[count + 1];
        timeList[0] = "All Day";
        timeObjects[0] = startEdit.withTime(0, 0, 0, 0);
        LocalDateTime currTime = startEdit.withTime(anchorIndex, 0, 0, 0);
        for (int i = 0; i < count; i++) {
            timeObjects[i + 1] = currTime;
            timeList[i + 1] = currTime.toString(DateTimeFormat.shortTime());
            currTime = currTime.plusMinutes(15);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
        builder.setTitle(String.format("%s - %s", owner.getString(R.string.add_new_event),
                owner.getString(R.string.specify_start_time)));
        // Each item's index selects the LocalDateTime at the same index in timeObjects.
        builder.setItems(timeList, new DateTimeChoiceListener(this, timeObjects));
        builder.create().show();
        return true;
    }
}
