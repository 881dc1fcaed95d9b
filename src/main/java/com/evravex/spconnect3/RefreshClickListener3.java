package com.evravex.spconnect3;

import android.view.View;

/**
 * Closes the search page and goes back to the month grid.
 */
class RefreshClickListener3 implements View.OnClickListener {
    final CalendarFragment host;

    RefreshClickListener3(CalendarFragment owner) {
        host = owner;
    }

    @Override
    public void onClick(View v) {
        host.showMonthMode();
    }
}
