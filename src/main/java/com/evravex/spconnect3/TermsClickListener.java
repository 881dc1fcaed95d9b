/*
 * Opens the term picker for a property field. If the extras bundle already holds terms, it shows
 * dialog 23 with the options bundle. Otherwise it starts a background term load from the given
 * list as task 17, with the options bundle preset as the task result.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

/*
* Event listener which handles a click on the term picker.
* */
class TermsClickListener implements View.OnClickListener {

    final PropertiesFragment owner;
    final Bundle options;
    final String listTitle;
    final String listUrl;
    final Bundle termsExtras;

    TermsClickListener(PropertiesFragment owner, Bundle termsExtras, Bundle options, String listTitle, String listUrl) {
        this.owner = owner;
        this.termsExtras = termsExtras;
        this.options = options;
        this.listTitle = listTitle;
        this.listUrl = listUrl;
    }

    public void onClick(View v) {
        // already have terms?  show a dialog.
        ArrayList terms = termsExtras.getParcelableArrayList("terms");
        // A missing list and an empty list are treated the same and both lead to loading from the
        // list.
        if (terms != null && terms.size() > 0) {
            owner.createDialog(23, options, 23);
        // must load terms from list.
        } else {
            BackgroundTask task = new SelectTermsActivity.TermLoadTask(owner.site, owner.siteUrl, listTitle, listUrl, 1033, "1900-01-01T00:00:00");
            // Presetting the result attaches the options bundle to the task before it runs.
            task.result = options;
            owner.currentTask = new SyncTask(17, owner, task);
            owner.currentTask.execute();
        }
    }
}
