/*
 * Opens the choice dialog for a lookup field on the properties screen. Each click reads the
 * current selection from params and packs the field's view id, type, name and lookup value map
 * into a nested params bundle. It then asks the host to create dialog 23 with the choices, the
 * selection and a single- or multi-select mode.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

class LookupPickerClickListener implements View.OnClickListener {
    final PropertiesFragment host;
    final Bundle params;
    final boolean singleSelect;
    final int viewId;
    final String fieldType;
    final String fieldName;
    final HashMap lookupValues;
    final ArrayList choices;

    LookupPickerClickListener(PropertiesFragment owner, Bundle paramsBundle, boolean isSingleSelect, int id, String type, String name, HashMap map, ArrayList choiceList) {
        host = owner;
        params = paramsBundle;
        singleSelect = isSingleSelect;
        viewId = id;
        fieldType = type;
        fieldName = name;
        lookupValues = map;
        choices = choiceList;
    }

    @Override
    public void onClick(View view) {
        // Read at click time, so whatever selection params holds now is passed, not the one it
        // held when the listener was built.
        ArrayList selection = params.getParcelableArrayList("selection");
        // 0 selects a single value, 1 allows several.
        int selectionMode = singleSelect ? 0 : 1;

        Bundle paramsBundle = new Bundle();
        paramsBundle.putInt("view_id", viewId);
        paramsBundle.putString("field_type", fieldType);
        paramsBundle.putString("field_name", fieldName);
        // The lookup map goes into the nested params, so it comes back with the dialog's result
        // for this field.
        paramsBundle.putSerializable("lookup_values", lookupValues);

        Bundle bundle = new Bundle();
        bundle.putBundle("params", paramsBundle);
        bundle.putString("title", host.getString(R.string.select_value));
        bundle.putInt("selection_mode", selectionMode);
        // Lookup fields never accept a typed-in value, while ValuePickerClickListener takes this
        // flag from the field.
        bundle.putBoolean("fill_in_choice", false);
        bundle.putParcelableArrayList("choices", choices);
        bundle.putParcelableArrayList("selection", selection);

        host.createDialog(23, bundle, 23);
    }
}
