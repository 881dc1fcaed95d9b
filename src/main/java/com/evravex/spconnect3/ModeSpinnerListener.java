package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

/**
 * The action-bar spinner: its rows are Month, Week, Day and Agenda, in that order.
 */
class ModeSpinnerListener implements AdapterView.OnItemSelectedListener {

    final CalendarFragment owner;

    ModeSpinnerListener(CalendarFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Maps the spinner row to the mode number: Month 3, Week 2, Day 1, Agenda 4. The order
        // must follow the spinner rows, and a fifth row would throw here.
        int[] modes = {3, 2, 1, 4};
        // The spinner also reports its first row when laid out; the mode shown already is not
        // drawn again.
        if (owner.calendarMode != modes[position]) {
            owner.setCalendarMode(modes[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
