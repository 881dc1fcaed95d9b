/*
 * Click listener that switches the owning CalendarFragment to calendar mode 4 on every tap.
 */
package com.evravex.spconnect3;

import android.view.View;

class AgendaModeClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    AgendaModeClickListener(CalendarFragment theOwner) {
        this.owner = theOwner;
    }

    public void onClick(View view) {
        this.owner.setCalendarMode(4);
    }
}
