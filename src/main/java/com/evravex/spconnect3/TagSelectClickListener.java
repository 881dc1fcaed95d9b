package com.evravex.spconnect3;

import android.view.View;

/**
 * Does the same as TagToggleClickListener: opens the tapped event read-only.
 */
class TagSelectClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    TagSelectClickListener(CalendarFragment x) {
        owner = x;
    }

    @Override
    public void onClick(View v) {

        owner.handleEventAction((ListItem) v.getTag(), 8);

       }
}
