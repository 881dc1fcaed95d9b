package com.evravex.spconnect3;

import android.view.View;

/**
 * A tap shows the ContentType stored in the view's tag.
 */
class TagToggleClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    TagToggleClickListener(CalendarFragment x) {
        owner = x;
    }

    @Override
    public void onClick(View v) {

        ContentType clickedType = (ContentType) v.getTag();
        owner.showTag(clickedType, true);
    }
}
