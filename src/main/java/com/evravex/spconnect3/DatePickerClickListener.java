/*
 * Opens date dialog 7 for a properties field, using the Bundle tagged on the clicked view. The
 * view id goes into that Bundle so the result can find its field, and the Bundle is wrapped under
 * "params" with a title.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

import org.joda.time.LocalDateTime;

class DatePickerClickListener implements View.OnClickListener {
    final PropertiesFragment host;

    DatePickerClickListener(PropertiesFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        Bundle additionalParams = (Bundle) v.getTag();
        additionalParams.putInt("view_id", v.getId());
        Bundle params = new Bundle();
        params.putBundle("params", additionalParams);
        params.putInt("title", R.string.pick_date);
        LocalDateTime date = (LocalDateTime) additionalParams.getSerializable("date_component");
        // A field with no date yet starts one hour from now.
        if (date == null) {
            date = FileUtils.addHours(new LocalDateTime(), 1);
        }
        params.putSerializable("date", date);
        this.host.createDialog(7, params, 7);
    }
}
