package com.evravex.spconnect3;

import android.view.View;

/**
 * Steps the month, week or day grid back by one unit. The agenda has its own buttons.
 */
class PreviousNavListener implements View.OnClickListener {

    final CalendarFragment owner;

    PreviousNavListener(CalendarFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // This mirrors NextNavListener: mode 3 steps a month back, 2 a week from the week's start,
        // and 1 a day; other modes do nothing.
        if (owner.calendarMode == 3) {
            owner.onDateSelected(owner.currentDate.minusMonths(1));
        } else if (owner.calendarMode == 2) {
            owner.onDateSelected(owner.weekStartDate.minusWeeks(1));
        } else if (owner.calendarMode == 1) {
            owner.onDateSelected(owner.dayDate.minusDays(1));
        }
    }
}
