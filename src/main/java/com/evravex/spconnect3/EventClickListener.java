package com.evravex.spconnect3;

import android.view.View;

/**
 * A tapped event bar of the month grid opens its event read-only.
 */
class EventClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    EventClickListener(CalendarFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The bar's tag must be its ListItem; any other tag makes the cast throw.
        owner.handleEventAction((ListItem) v.getTag(), 8);
    }
}
