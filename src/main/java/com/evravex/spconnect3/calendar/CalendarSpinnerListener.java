/*
 * Spinner listener for the calendar sync dialog that stores the chosen category field in the
 * fragment and shows that field's colors.
 */
package com.evravex.spconnect3.calendar;

import android.view.View;
import android.widget.AdapterView;

import com.evravex.spconnect3.CategoryField;

class CalendarSpinnerListener implements AdapterView.OnItemSelectedListener {
    final CalendarSyncDialogFragment fragment;
    CalendarSpinnerListener(CalendarSyncDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView <?> parent, View view, int position, long id) {
        // Position 0 means no category, and other positions are offset by one into categoryFields,
        // so position 3 selects categoryFields.get(2).
        if (position == 0)
            fragment.selectedCategoryField = null;
        else {
            fragment.selectedCategoryField = (CategoryField) fragment.categoryFields.get(position - 1);
            fragment.showCategoryColors(fragment.selectedCategoryField,fragment.categoryItemColors,fragment.colorIndex);
        }
    }

    @Override
    public void onNothingSelected(AdapterView <?> parent) {

    }
}
