/*
 * Click listener that switches the owning CalendarFragment to calendar mode 1 whenever its view is
 * tapped.
 */
package com.evravex.spconnect3;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    ButtonClickListener(CalendarFragment theOwner) {
        this.owner = theOwner;
    }

    public void onClick(View view) {
        this.owner.setCalendarMode(1);
    }
}
