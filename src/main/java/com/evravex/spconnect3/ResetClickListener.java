package com.evravex.spconnect3;

import android.view.View;

// Event listener which selects the first page.
class ResetClickListener implements View.OnClickListener {

    final DocLibFragment owner;

    ResetClickListener(DocLibFragment owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // Always returns to page 0.
        owner.showPage(0);
    }
}
