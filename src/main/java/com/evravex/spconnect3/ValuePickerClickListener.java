/*
 * Opens the choice dialog for a choice field. On each click it takes the current selection from
 * the view's tag and wraps each choice string in a ChoiceItem. It then asks the host to create
 * dialog 23 with the field's id, type and name in a nested params bundle, a single- or
 * multi-select mode, and whether a typed-in value is allowed.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

class ValuePickerClickListener implements View.OnClickListener {
    final PropertiesFragment host;
    final boolean singleSelect;
    final int viewId;
    final String fieldType;
    final String fieldName;
    final boolean fillInChoice;
    final ArrayList choices;

    ValuePickerClickListener(PropertiesFragment owner, boolean isSingleSelect, int id, String type, String name, boolean isFillInChoice, ArrayList choiceList) {
        host = owner;
        singleSelect = isSingleSelect;
        viewId = id;
        fieldType = type;
        fieldName = name;
        fillInChoice = isFillInChoice;
        choices = choiceList;
    }

    @Override
    public void onClick(View view) {
        // The tag must be an ArrayList of parcelables or null, since it is passed on unchanged as
        // the selection.
        ArrayList selection = (ArrayList) view.getTag();
        // 0 selects a single value, 1 allows several.
        int selectionMode = singleSelect ? 0 : 1;

        Bundle paramsBundle = new Bundle();
        paramsBundle.putInt("view_id", viewId);
        paramsBundle.putString("field_type", fieldType);
        paramsBundle.putString("field_name", fieldName);

        Bundle bundle = new Bundle();
        bundle.putBundle("params", paramsBundle);
        bundle.putString("title", host.getString(R.string.select_value));
        bundle.putInt("selection_mode", selectionMode);
        bundle.putBoolean("fill_in_choice", fillInChoice);

        ArrayList<ChoiceItemsDialogFragment.ChoiceItem> choiceList = new ArrayList<ChoiceItemsDialogFragment.ChoiceItem>();
        // With no choices an empty list is sent, so the dialog opens with nothing to pick.
        if (choices != null) {
            // The raw list must hold only strings, since any other element fails with
            // ClassCastException here.
            for (String choice : (ArrayList<String>) choices) {
                choiceList.add(new ChoiceItemsDialogFragment.ChoiceItem(choice));
            }
        }
        bundle.putParcelableArrayList("choices", choiceList);
        bundle.putParcelableArrayList("selection", selection);

        host.createDialog(23, bundle, 23);
    }
}
