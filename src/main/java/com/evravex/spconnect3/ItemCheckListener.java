package com.evravex.spconnect3;

import android.view.View;

/**
 * Opens the activity's context menu anchored on the tapped row button.
 */
class ItemCheckListener implements View.OnClickListener {

    final DocLibFragment.DocListAdapter adapter;

    ItemCheckListener(DocLibFragment.DocListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // getActivity() is null once the fragment is detached, so a tap must only reach here while
        // it is attached.
        adapter.owner.getActivity().openContextMenu(v);
    }
}
