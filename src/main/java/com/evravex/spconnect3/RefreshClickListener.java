package com.evravex.spconnect3;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final CalendarFragment host;

    RefreshClickListener(CalendarFragment owner) {
        host = owner;
    }

    @Override
    public void onClick(View v) {
        host.showMonthMode();
    }
}
