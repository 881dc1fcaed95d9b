/*
 * Click listener that switches the owning calendar fragment to mode 2 on every click.
 */
package com.evravex.spconnect3;

import android.view.View;

class CalendarModeClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    CalendarModeClickListener(CalendarFragment owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.setCalendarMode(2);
    }

}
