package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * A long-pressed month cell offers: new event, that day, the agenda at that day. The order
 * matches the indexes onChoiceSelected handles.
 */
class DayLongClickListener implements View.OnLongClickListener {

    final CalendarFragment owner;

    DayLongClickListener(CalendarFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View v) {
        LocalDateTime day = (LocalDateTime) v.getTag();

        ArrayList<String> choices = new ArrayList<String>();
        choices.add(owner.getString(R.string.day_choice_new_event));
        choices.add(owner.getString(R.string.day_choice_show_day));
        choices.add(owner.getString(R.string.day_choice_show_agenda));

        Bundle args = new Bundle();
        args.putStringArrayList("Choices", choices);
        // CurrentDate carries the pressed day to the choice handler, since the chosen index alone
        // does not name it.
        args.putSerializable("CurrentDate", day);
        owner.createDialog(21, args, 21);
        // Returning true consumes the long press, so the view does not also deliver a normal
        // click.
        return true;
    }
}
