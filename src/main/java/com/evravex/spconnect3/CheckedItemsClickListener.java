package com.evravex.spconnect3;

import android.view.View;

/**
 * OK button of the people picker dialog: hands the checked people to the listener.
 */
class CheckedItemsClickListener implements View.OnClickListener {
    final PeoplePickerDialogFragment fragment;

    CheckedItemsClickListener(PeoplePickerDialogFragment peoplepickerdialogfragment)
    {
        fragment = peoplepickerdialogfragment;
    }

    /**
     * The fragment does all the work; the clicked view is passed through unchanged.
     */
    public void onClick(View view)
    {
        fragment.onBtnOKClicked(view);
    }
}
