/*
 * Collects what the user confirmed in a selection dialog and returns it to the fragment's listener
 * with its request code. The result list is rebuilt on each click: a typed fill-in value first, if
 * allowed, then each checked choice in list order. The list is stored in the bundle under
 * "selections".
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

class SelectionDialogListener implements DialogInterface.OnClickListener {
    final ChoiceItemsDialogFragment fragment;
    final Bundle args;
    
    SelectionDialogListener(final ChoiceItemsDialogFragment fragment, final Bundle args) {
        this.fragment = fragment;
        this.args = args;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        // Reset even when no listener is set, so an earlier confirmation's selections never carry
        // over.
        this.fragment.selectedItems = new ArrayList<StringPairParcelable>();
        if (this.fragment.listener != null) {
            if (this.fragment.fillInChoice) {
                final String string = this.fragment.fillInEdit.getText().toString();
                // The labelled block is left early, skipping the fill-in, in three cases: mode 0
                // with its radio button unchecked, mode 1 with its checkbox unchecked, or any
                // other mode.
                Label_0319: {
                    if (this.fragment.selectionMode == 0) {
                        if (!this.fragment.fillInRadio.isChecked()) {
                            break Label_0319;
                        }
                    }
                    else if (this.fragment.selectionMode != 1 || !this.fragment.fillInCheck.isChecked()) {
                        break Label_0319;
                    }
                    // An empty typed value is dropped even when its option is ticked.
                    if (!StringUtils.isEmpty(string)) {
                        this.fragment.selectedItems.add(new StringPairParcelable(string));
                    }
                }
            }
            final SparseBooleanArray checkedItemPositions = this.fragment.listView.getCheckedItemPositions();
            // Positions come from the choices list, so the list view's checked positions must line
            // up with it; checked positions beyond its size are ignored.
            for (int i = 0; i < this.fragment.choices.size(); ++i) {
                if (checkedItemPositions.get(i)) {
                    this.fragment.selectedItems.add(new StringPairParcelable(this.fragment.choices.get(i).value, this.fragment.choices.get(i).label));
                }
            }
            this.args.putParcelableArrayList("selections", this.fragment.selectedItems);
            this.fragment.listener.onConfirmed(this.args, this.fragment.requestCode);
        }
    }
}
