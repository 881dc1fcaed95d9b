/*
 * Opens dialog 24 for a tapped month-view day cell. It lists that day's events, sorted by
 * CalendarFragment, under the full date as the title.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * A tapped month cell lists that day's events in dialog 24.
 */
class DayClickListener implements View.OnClickListener {

    final CalendarFragment owner;

    DayClickListener(CalendarFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The cell's tag must hold a LocalDateTime, or this cast throws.
        LocalDateTime day = (LocalDateTime) v.getTag();
        List<CalendarSlot> events = owner.getSortedEvents(day);

        Bundle args = new Bundle();
        args.putString("title", day.toString(DateTimeFormat.fullDate()));
        // A null event list becomes an empty one, so the dialog always finds an "events" entry.
        args.putParcelableArrayList("events", events != null ? new ArrayList<CalendarSlot>(events) : new ArrayList<CalendarSlot>());
        args.putBundle("params", new Bundle());
        owner.createDialog(24, args, 24);
    }
}
