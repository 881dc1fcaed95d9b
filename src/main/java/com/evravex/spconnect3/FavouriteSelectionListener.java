/*
 * Spinner selection handler that writes the chosen favourite view into the properties dialog
 * fragment's selectedView field, or null for the first entry.
 */
package com.evravex.spconnect3;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class FavouriteSelectionListener implements AdapterView.OnItemSelectedListener {
    final FavouritesPropertiesDialogFragment fragment;
    final ArrayList favourites;

    public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l)
    {
        // Example: with three favourites, position 3 selects favourites.get(2), while position 0
        // clears the choice so no view is kept.
        if(i == 0)
        {
            fragment.selectedView = null;
        } else
        {
            // Position 0 is the "no view" entry, so the list is offset by one
            fragment.selectedView = (ViewInfo)favourites.get(i - 1);
            ViewInfo selectedView = fragment.selectedView;
            // Only the non-null branch logs, since position 0 has no view to describe; it prints
            // the display name and the internal name.
            Log.v("FavouritesPropertiesDialogFragment", String.format("Selected view = %s, id = %s", new Object[] {
                selectedView.displayName, selectedView.name
            }));
        }
    }

    public void onNothingSelected(AdapterView<?> adapterview)
    {
    }

    FavouriteSelectionListener(FavouritesPropertiesDialogFragment favouritespropertiesdialogfragment, ArrayList arraylist)
    {
        fragment = favouritespropertiesdialogfragment;
        favourites = arraylist;
    }
}
