/*
 * Opens the context menu for a clicked event row through the calendar fragment's activity. That
 * activity needs a menu registered for the view.
 */
package com.evravex.spconnect3;

import android.view.View;

class EventMenuClickListener implements View.OnClickListener {
    final CalendarFragment.EventListAdapter host;

    EventMenuClickListener(CalendarFragment.EventListAdapter host) {
        super();
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        this.host.calendarFragment.getActivity().openContextMenu(view);
    }
}
