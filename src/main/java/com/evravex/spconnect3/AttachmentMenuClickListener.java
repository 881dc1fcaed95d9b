package com.evravex.spconnect3;

import android.view.View;

// Click listener for context menus in the attachment grid
class AttachmentMenuClickListener implements View.OnClickListener {

    final PropertiesFragment.AttachmentAdapter owner;

    AttachmentMenuClickListener(PropertiesFragment.AttachmentAdapter owner) {
        this.owner = owner;
    }

    /**
     * The clicked view's context menu opens through the activity. The adapter's fragment must
     * still be attached, or getActivity() returns null.
     */
    @Override
    public void onClick(View view) {
        // Opens the context menu through the activity that hosts the adapter's fragment, using the
        // clicked view as the anchor.
        owner.fragment.getActivity().openContextMenu(view);
    }

}
