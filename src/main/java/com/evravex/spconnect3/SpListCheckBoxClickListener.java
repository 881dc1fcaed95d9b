package com.evravex.spconnect3;

import android.view.View;
import android.widget.CheckBox;

/**
 * Keeps the tick of a list or library row (mode 2) in the fragment's checked flags.
 */
class SpListCheckBoxClickListener implements View.OnClickListener {

    final SiteContentsFragment.SpListAdapter adapter;

    SpListCheckBoxClickListener(SiteContentsFragment.SpListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The tag is the section and row the adapter set on the box.
        SiteContentsFragment.ListPosition pos = (SiteContentsFragment.ListPosition) v.getTag();
        // The flag takes the box's state after the click. checked is indexed by section, then by
        // row within it.
        adapter.fragment.checked[pos.section][pos.position] = ((CheckBox) v).isChecked();
    }
}
