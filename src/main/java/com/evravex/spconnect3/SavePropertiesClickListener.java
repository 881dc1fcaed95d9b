/*
 * On click, hides the soft keyboard for the owner's activity, then asks the properties fragment to
 * save its properties.
 */
package com.evravex.spconnect3;

import android.view.View;

/*
 Event listener which saves the properties.
 */
class SavePropertiesClickListener implements View.OnClickListener {

    final PropertiesFragment owner;

    SavePropertiesClickListener(PropertiesFragment owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        FileUtils.hideKeyboard(owner.getActivity());
        owner.saveProperties();
    }
}
