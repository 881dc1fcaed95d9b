/*
 * Handles a tap on an item in a dialog list raised from a TreeFragment. Index 0 opens an
 * AddFavouritesDialogFragment that is told to show a SiteListFragment, and the owner is set as
 * that dialog's target fragment. Any other index builds an alert with title and URL fields, whose
 * Ok button hands both fields to a FavouriteSaveListener.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

class AddPageDialogClickListener implements DialogInterface.OnClickListener {
	final TreeFragment owner;
	
	AddPageDialogClickListener (TreeFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // which is the index of the tapped list item, so only the first entry takes the favourites
	    // path.
	    if (which == 0) {
			Bundle arguments = new Bundle();
			// Page index 99 and mode 2 are the same values AddToFavouritesDialogFragment passes to
			// its child fragment.
			arguments.putInt("view_page_index", 99);
    		arguments.putInt("mode", 2);
    		AddFavouritesDialogFragment d = AddFavouritesDialogFragment.newInstance(
    				SiteListFragment.class.getName(), arguments);
    		d.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    		// Setting the owner as target lets the new dialog reach the TreeFragment that opened
    		// it.
    		d.setTargetFragment(owner, 0);
			d.show(owner.getFragmentManager(), "favourites_dialog");
	    } else {
	    	AlertDialog.Builder b = new AlertDialog.Builder(owner.getActivity());
			View layout = owner.getActivity().getLayoutInflater().inflate(R.layout.add_web_page_dialog, null);
			final EditText title = (EditText)layout.findViewById(R.id.txtTitle);
			final EditText url = (EditText)layout.findViewById(R.id.txtUrl);
			b.setView(layout);
			// The EditText views are passed rather than their text, so the listener sees whatever
			// was typed when Ok is pressed.
			b.setPositiveButton("Ok", new FavouriteSaveListener(this, title, url));
			b.setNegativeButton("Cancel", new NoOpDialogListener(this));
			b.show();
	    }
	}
}
