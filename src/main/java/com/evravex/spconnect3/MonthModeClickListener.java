/*
 * Switches the host calendar fragment to its month view when the attached view is tapped.
 */
package com.evravex.spconnect3;

import android.view.View;

class MonthModeClickListener implements View.OnClickListener {
    final CalendarFragment host;

    MonthModeClickListener(CalendarFragment owner) {
        host = owner;
    }

    @Override
    public void onClick(View v) {
        host.showMonthMode();
    }
}
