/*
 * Positive-button handler for FavouritesPropertiesDialogFragment that packs the typed title and
 * the owner's icon, view and count state into a result bundle.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the saved view bundle and sends it through onConfirmed with the owner's request code.
 */
class SaveViewClickListener implements DialogInterface.OnClickListener {

	final FavouritesPropertiesDialogFragment owner;
	final Bundle args;
	final EditText titleInput;
	
	SaveViewClickListener(FavouritesPropertiesDialogFragment viewsettingsdlgfragment, Bundle bundle, EditText edittext) {
		owner = viewsettingsdlgfragment;
		args = bundle;
		titleInput = edittext;
	}

	public void onClick(DialogInterface dialoginterface, int i) {
		if (owner.callback != null) {
			Bundle bundle = new Bundle();
        	// The caller's own bundle rides along under "passthrough" so the callback can match
        	// the reply to its request.
        	bundle.putBundle("passthrough", args);
        	bundle.putString("title", titleInput.getText().toString());
        	
        	// The icon key is left out, not set to empty, when the owner has no icon URL.
        	if (!StringUtils.isEmpty(owner.iconUrl)) {
        		bundle.putString("icon", owner.iconUrl);
        	}
        	// An empty string, never null, stands for no selected view.
        	bundle.putString("view_id", owner.selectedView == null ? "" : owner.selectedView.name);
        	bundle.putInt("view_field_count", owner.flags);
        	owner.callback.onConfirmed(bundle, owner.requestCode);
		}
	}
}
