package com.evravex.spconnect3;

import android.view.View;

/**
 * A tapped all-day bar of the day or week grid opens its event read-only.
 */
class TagToggleClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    TagToggleClickListener(CalendarFragment x) {
        owner = x;
    }

    @Override
    public void onClick(View v) {

        owner.handleEventAction((ListItem) v.getTag(), 8);
    }
}
