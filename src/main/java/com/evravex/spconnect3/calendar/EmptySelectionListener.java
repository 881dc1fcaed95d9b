/*
 * Spinner item-selection callbacks that do nothing for a selection or for the no-selection case;
 * the host dialog fragment passed in is only stored.
 */
package com.evravex.spconnect3.calendar;

import android.view.View;
import android.widget.AdapterView;

class EmptySelectionListener implements AdapterView.OnItemSelectedListener {

    final CalendarSyncDialogFragment host;

    EmptySelectionListener(CalendarSyncDialogFragment host) { this.host = host; }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
