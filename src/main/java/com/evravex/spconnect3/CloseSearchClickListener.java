package com.evravex.spconnect3;

import android.view.View;

/**
 * Closes the search page and goes back to the month grid.
 */
class CloseSearchClickListener implements View.OnClickListener {
    final CalendarFragment host;

    CloseSearchClickListener(CalendarFragment owner) {
        host = owner;
    }

    /**
     * The clicked view is not used; every view given this listener does the same.
     */
    @Override
    public void onClick(View v) {
        host.showMonthMode();
    }
}
