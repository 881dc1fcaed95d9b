/*
 * Touch handler that switches a choice dialog to its fill-in option. A touch while the fill-in
 * radio is unchecked checks it and clears any checked list row.
 */
package com.evravex.spconnect3;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

class TouchUncheckListener implements View.OnTouchListener {
	final ChoiceItemsDialogFragment owner;
	
	TouchUncheckListener(ChoiceItemsDialogFragment dialog)
	{
		this.owner = dialog;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(!this.owner.fillInRadio.isChecked()) {
			this.owner.fillInRadio.setChecked(true);
			if(this.owner.selectedIndex > -1) {
				this.owner.listView.setItemChecked(this.owner.selectedIndex, false);
				this.owner.selectedIndex = -1;
			}
		}
		
		// Returning false leaves the touch to the view's normal handling.
		return false;
	}
}
