/*
 * OK-button handler that sends the dialog's edited choice-to-index map back through the target
 * fragment's ConfirmCallback, tagged with the dialog's request code.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;
import android.os.Bundle;

class SaveClickListener implements DialogInterface.OnClickListener {
	final CategoryColorDialog dialog;

	SaveClickListener(CategoryColorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface,
						int paramInt) {

		Bundle resultBundle = new Bundle();
		resultBundle.putSerializable("category_item_colors", dialog.itemColors);
		dialog.listener.onConfirmed(resultBundle, dialog.requestCode);
	}
}
