/*
 * Starts a people search from the picker's current name text, site and site URL, wrapped in a
 * SyncTask with id 1, which onTaskFinished matches in order to show results.
 */
package com.evravex.spconnect3;

import android.view.View;

class PeopleSearchClickListener implements View.OnClickListener {
    final PeoplePickerDialogFragment fragment;

    public void onClick(View view)
    {
        PeoplePickerDialogFragment.PeopleSearchTask task = new PeoplePickerDialogFragment.PeopleSearchTask(fragment.site, fragment.siteUrl, fragment.nameInput.getText().toString());
        fragment.searchTask = new SyncTask(1, fragment, task);
        fragment.searchTask.execute(new Void[0]);
    }

    PeopleSearchClickListener(PeoplePickerDialogFragment peoplepickerdialogfragment)
    {
        fragment = peoplepickerdialogfragment;
    }
}
