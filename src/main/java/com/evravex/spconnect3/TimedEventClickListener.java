package com.evravex.spconnect3;

import android.view.View;

/**
 * A tapped timed event of the day or week grid opens its event read-only.
 */
class TimedEventClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    TimedEventClickListener(CalendarFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The view's tag must hold the event's ListItem, or the cast throws.
        owner.handleEventAction((ListItem) v.getTag(), 8);
    }
}
