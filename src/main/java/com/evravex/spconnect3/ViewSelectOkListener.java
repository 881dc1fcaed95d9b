/*
 * OK-button handler for ViewSelectionDialog that converts both spinner positions into the codes
 * its listener expects.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class ViewSelectOkListener implements DialogInterface.OnClickListener {

	final ViewSelectionDialog dialog;

	ViewSelectOkListener(ViewSelectionDialog viewSelectionDialog) {
		dialog = viewSelectionDialog;
	}

	public void onClick(DialogInterface dialoginterface, int i) {
		int viewSelection = dialog.viewSpinner.getSelectedItemPosition();
		int countSelection = dialog.countSpinner.getSelectedItemPosition();
		
		// Position 0 is "Use default view", giving -1; position n gives view index n-1, so
		// position 3 gives 2.
		int viewIndex = viewSelection == 0 ? -1 : viewSelection - 1;
		int countValue = -1;
		// Count position 0 gives -1 (default), 8 gives -2 (all properties), and 1 to 7 pass
		// through as the count itself.
		if (countSelection == 0) {
			countValue = -1;
		} else if (countSelection == 8) {
			countValue = -2;
		} else {
			countValue = countSelection;
		}

		if (dialog.listener != null) {
			dialog.listener.onViewSelected(viewIndex, countValue, dialog.passthroughArgs, dialog.requestCode);
		}
	}
}
