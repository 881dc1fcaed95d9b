package com.evravex.spconnect3;

import android.view.View;

/**
 * Steps the month, week or day grid forward by one unit. The agenda has its own buttons.
 */
class NextNavListener implements View.OnClickListener {

    final CalendarFragment owner;

    NextNavListener(CalendarFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Mode 3 steps a month, 2 a week from the week's start, and 1 a day; any other mode leaves
        // the date unchanged.
        if (owner.calendarMode == 3) {
            owner.onDateSelected(owner.currentDate.plusMonths(1));
        } else if (owner.calendarMode == 2) {
            owner.onDateSelected(owner.weekStartDate.plusWeeks(1));
        } else if (owner.calendarMode == 1) {
            owner.onDateSelected(owner.dayDate.plusDays(1));
        }
    }
}
