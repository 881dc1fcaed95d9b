package com.evravex.spconnect3;

import android.view.View;

/**
 * Switches the owning calendar to mode 4 when clicked.
 */
class ActionClickListener2 implements View.OnClickListener {

    final CalendarFragment owner;

    ActionClickListener2(CalendarFragment theOwner) {
        this.owner = theOwner;
    }

    public void onClick(View view) {
        this.owner.setCalendarMode(4);
    }
}
