/*
 * Checks the dialog's fill-in checkbox whenever the view is touched, returning false so the touch
 * still reaches the view.
 */
package com.evravex.spconnect3;

import android.view.MotionEvent;
import android.view.View;

class ItemTouchListener implements View.OnTouchListener {
	final ChoiceItemsDialogFragment owner;
	
	ItemTouchListener (ChoiceItemsDialogFragment owner) {
		this.owner = owner; 
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		owner.fillInCheck.setChecked(true);
		return false;
	}
 }
