package com.evravex.spconnect3;

import android.view.View;
import android.widget.CheckBox;

/**
 * Check box of a document list row (favourites picker mode): remembers by list position whether
 * the row is ticked.
 */
class DocCheckBoxClickListener implements View.OnClickListener {
    final DocLibFragment.DocListAdapter adapter;

    DocCheckBoxClickListener(DocLibFragment.DocListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        // The tag is the list position the adapter set on the check box.
        int position = ((Integer) v.getTag()).intValue();
        // Unticking stores false rather than removing the key, so checkedItems keeps an entry for
        // every row ever touched.
        adapter.owner.checkedItems.put(Integer.valueOf(position), Boolean.valueOf(cb.isChecked()));
    }
}
