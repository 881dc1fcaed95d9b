package com.evravex.spconnect3;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The container dialog's "close" menu item: dismisses the dialog, which tells its listener.
 */
class ToolbarCloseListener implements Toolbar.OnMenuItemClickListener {
    final ContainerDialogFragment fragment;

    ToolbarCloseListener(ContainerDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        fragment.dismiss();
        // Returns true whatever item was tapped: every menu item closes the dialog and the click
        // counts as handled.
        return true;
    }
}
