/*
 * Keeps two buttons of the properties layout enabled only while the clicked check box is
 * unchecked.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

class CheckBoxToggleListener implements View.OnClickListener {
    final PropertiesFragment host;

    CheckBoxToggleListener(PropertiesFragment owner) {
        host = owner;
    }

    @Override
    public void onClick(View view) {
        CheckBox checkBox = (CheckBox) view;
        Button firstButton = (Button) host.propertiesLayout.findViewById(host.firstButtonId);
        Button secondButton = (Button) host.propertiesLayout.findViewById(host.secondButtonId);

        // findViewById returns null when an id is not in the layout, so each button is updated
        // only if it was found; checking the box disables both buttons.
        if (firstButton != null) {
            firstButton.setEnabled(!checkBox.isChecked());
        }
        if (secondButton != null) {
            secondButton.setEnabled(!checkBox.isChecked());
        }
    }
}
