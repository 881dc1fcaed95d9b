/*
 * Records the tapped list position as the dialog's selection and clears its fill-in radio, so the
 * list choice and the fill-in option are not both marked.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

class FavouritesItemClickListener implements AdapterView.OnItemClickListener {
	final ChoiceItemsDialogFragment owner;
	
	FavouritesItemClickListener (ChoiceItemsDialogFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		owner.selectedIndex = position;
		owner.fillInRadio.setChecked(false);
	}
}
