/*
 * Records a site-list checkbox state in the fragment's checkedItems, keyed by the position that
 * SiteListAdapter.getView put in the view tag. Unchecking stores false rather than removing the
 * entry.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxClickListener implements View.OnClickListener {
    final SiteListFragment.SiteListAdapter adapter;

    CheckBoxClickListener(SiteListFragment.SiteListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        int sitePosition = ((Integer) v.getTag()).intValue();
        this.adapter.fragment.checkedItems.put(Integer.valueOf(sitePosition), Boolean.valueOf(cb.isChecked()));
	}
}
