package com.evravex.spconnect3;

import android.view.View;

/**
 * Does the same as TagToggleClickListener: shows the tapped ContentType.
 */
class TagSelectClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    TagSelectClickListener(CalendarFragment x) {
        owner = x;
    }

    @Override
    public void onClick(View v) {

        ContentType clickedType = (ContentType) v.getTag();
        owner.showTag(clickedType, true);

       }
}
