/*
 * Tracks which view the sync dialog uses as its source, from a spinner whose first entry stands
 * for no view.
 */
package com.evravex.spconnect3.calendar;

import android.view.View;
import android.widget.AdapterView;

import com.evravex.spconnect3.ViewInfo;

class SyncSourceSelectedListener implements AdapterView.OnItemSelectedListener
{
    final CalendarSyncDialogFragment owner;

    SyncSourceSelectedListener(CalendarSyncDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 clears the selection, and later positions are shifted by one; for example,
        // position 3 selects views.get(2).
        if (position == 0)
            owner.selectedView = null;
        else
            owner.selectedView = (ViewInfo) owner.views.get(position - 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
