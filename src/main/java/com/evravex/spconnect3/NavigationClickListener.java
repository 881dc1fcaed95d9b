package com.evravex.spconnect3;

import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * The container dialog's back arrow: steps back through the child screens and dismisses the
 * dialog when only the first one is left.
 */
class NavigationClickListener implements View.OnClickListener {
    final ContainerDialogFragment fragment;

    NavigationClickListener(ContainerDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The child manager holds the screens shown inside the dialog, not the activity's own back
        // stack.
        FragmentManager childFm = fragment.getChildFragmentManager();
        // The first child is added with a back stack entry, so one entry means nothing to go
        // back to.
        if (childFm.getBackStackEntryCount() <= 1) {
            fragment.dismiss();
        } else {
            // Pops one child screen; the dialog stays open and shows the previous one.
            childFm.popBackStack();
        }
    }
}
