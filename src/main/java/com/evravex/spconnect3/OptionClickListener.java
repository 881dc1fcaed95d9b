/*
 * Click listener that sends the owning site contents fragment back to page index 0 on any click.
 */
package com.evravex.spconnect3;

import android.view.View;

class OptionClickListener implements View.OnClickListener {

    final SiteContentsFragment owner;

    OptionClickListener(SiteContentsFragment owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        owner.showPage(0);
    }
}
