/*
 * Clear button handler for a single-choice list: it unchecks the owner's selected row and resets
 * selectedIndex to -1, and does nothing when the index is already -1.
 */
package com.evravex.spconnect3;

import android.view.View;

class ClearSelectionListener implements View.OnClickListener {

    final ChoiceItemsDialogFragment owner;

    ClearSelectionListener(ChoiceItemsDialogFragment theOwner) {
        owner = theOwner;
    }

    @Override
    public void onClick(View v) {

        if (owner.selectedIndex > -1) {
            owner.listView.setItemChecked(owner.selectedIndex, false);
            owner.selectedIndex = -1;
        }
    }
}
