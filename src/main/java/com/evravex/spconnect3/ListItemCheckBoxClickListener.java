/*
 * Check-box click handler for DocumentFragment list rows: it shows the row position and the new
 * checked state in a toast, and records that state in the fragment's checkedItems.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

class ListItemCheckBoxClickListener implements View.OnClickListener {
    final DocumentFragment.ListItemAdapter adapter;

    public void onClick(View view)
    {
        CheckBox checkbox = (CheckBox)view;
        // The view must be a CheckBox tagged with its row position as an Integer, or the casts
        // fail.
        int i = ((Integer)view.getTag()).intValue();
        Toast.makeText(adapter.fragment.getActivity(), (new StringBuilder("position: ")).append(i).append(", isChecked = ").append(checkbox.isChecked()).toString(), Toast.LENGTH_LONG).show();
        adapter.fragment.checkedItems.put(i, checkbox.isChecked());
    }

    ListItemCheckBoxClickListener(DocumentFragment.ListItemAdapter listitemadapter)
    {
        adapter = listitemadapter;
    }
}
