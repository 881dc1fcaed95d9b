/*
 * Row-tap handler that presses the given dialog's positive button, so a tap is handled just like
 * confirming; the row position and id are not used.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class ConfirmItemClickListener implements AdapterView.OnItemClickListener
{
	
	final ChoiceItemsDialogFragment outer;
	final AlertDialog dialog;
	
	ConfirmItemClickListener(ChoiceItemsDialogFragment outer, AlertDialog dialog) 
	{
		this.outer = outer;
		this.dialog = dialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
	{
		this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

}
