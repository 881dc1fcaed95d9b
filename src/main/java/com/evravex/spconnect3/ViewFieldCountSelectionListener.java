/*
 * Maps a spinner position to the properties fragment's flags field: position 0 gives -1, position
 * 8 gives -2, and every other position is stored as is, so position 3 gives 3.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

class ViewFieldCountSelectionListener implements AdapterView.OnItemSelectedListener {
    final FavouritesPropertiesDialogFragment fragment;

    public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l)
    {
        if(i == 0)
            fragment.flags = -1;
        else
        if(i == 8)
            fragment.flags = -2;
        else
            fragment.flags = i;
    }

    public void onNothingSelected(AdapterView<?> adapterview)
    {
    }

    ViewFieldCountSelectionListener(FavouritesPropertiesDialogFragment favouritespropertiesdialogfragment)
    {
        fragment = favouritespropertiesdialogfragment;
    }
}
