package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped agenda row opens its event read-only; date headers and the more buttons do nothing.
 */
class AgendaItemClickListener implements AdapterView.OnItemClickListener {

    final CalendarFragment owner;

    AgendaItemClickListener(CalendarFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Only CalendarSlot rows open an event; any other row object is ignored.
        Object row = parent.getItemAtPosition(position);
        if (row instanceof CalendarSlot) {
            owner.onEventSelected((CalendarSlot) row);
        }
    }
}
