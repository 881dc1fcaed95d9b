/*
 * Opens the time picker dialog for a date-time field. The view's tag must be a Bundle that holds
 * the field's time_component. The view's id is added to that bundle, which is then nested as
 * params beside the title resource and that time for dialog 8.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

import org.joda.time.LocalDateTime;

class TimePickerClickListener implements View.OnClickListener {
    final PropertiesFragment host;

    TimePickerClickListener(PropertiesFragment owner) {
        host = owner;
    }

    @Override
    public void onClick(View view) {
        Bundle paramsBundle = (Bundle) view.getTag();
        // This writes into the tag bundle itself, so the id also stays stored on the view.
        paramsBundle.putInt("view_id", view.getId());

        Bundle bundle = new Bundle();
        bundle.putBundle("params", paramsBundle);
        // The title is passed as a string resource id, not as text.
        bundle.putInt("title", R.string.pick_time);
        LocalDateTime date = (LocalDateTime) paramsBundle.getSerializable("time_component");
        bundle.putSerializable("date", date);

        host.createDialog(8, bundle, 8);
    }
}
