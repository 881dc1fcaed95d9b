/*
 * Spinner listener that makes the chosen content type current on the properties fragment and then
 * redraws its properties.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    final PropertiesFragment owner;

    SpinnerSelectionListener(PropertiesFragment x) {this.owner = x;}

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // The spinner index is used directly on contentTypes, so the spinner's entries must be in
        // the same order as that list.
        owner.selectedContentType = owner.contentTypes.get(i);
        owner.displayProperties();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

}
