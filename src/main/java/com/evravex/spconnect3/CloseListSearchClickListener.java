/*
 * Click handler that makes the given DocumentFragment rebuild its filters by calling setupFilters
 * with 0.
 */
package com.evravex.spconnect3;

import android.view.View;

class CloseListSearchClickListener implements View.OnClickListener 
{
	
	final DocumentFragment viewForm;
	
	CloseListSearchClickListener(DocumentFragment viewForm)
	{
		this.viewForm = viewForm;
	}
	
	@Override
	public void onClick(View v) 
	{
		viewForm.setupFilters(0);
	}
	
}
