/*
 * Sends clicks from the site form's save and cancel buttons to the owning fragment, choosing the
 * handler by the clicked view's id.
 */
package com.evravex.spconnect3;

import android.view.View;

/**
 * The save and cancel buttons of the site form.
 */
class SiteFormClickListener implements View.OnClickListener {

    final AddSiteFragment owner;

    SiteFormClickListener(AddSiteFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // A view with any other id falls through the switch, and its click is ignored.
        switch (v.getId()) {
            case R.id.btnSave:
                owner.onSaveClicked(v);
                break;
            case R.id.btnCancel:
                owner.onBtnCancelClicked(v);
                break;
        }
    }
}
