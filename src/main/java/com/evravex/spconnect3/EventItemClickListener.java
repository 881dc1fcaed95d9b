/*
 * Handles a tap on an event row. It closes the dialog first, then looks up the tapped event by
 * position in the dialog's events list and hands it to the selection listener, if one is set.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

class EventItemClickListener implements AdapterView.OnItemClickListener {
    final EventListDialogFragment owner;

    EventItemClickListener(EventListDialogFragment eventListDialogFragment) {
        owner = eventListDialogFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view,
                            int position, long id) {

        owner.dismiss();

        if (owner.listener != null)
            owner.listener.onEventSelected(owner.events.get(position));

    }
}
