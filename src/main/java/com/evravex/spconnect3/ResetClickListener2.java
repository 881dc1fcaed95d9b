package com.evravex.spconnect3;

import android.view.View;

class ResetClickListener2 implements View.OnClickListener 
{
	
	final DocumentFragment viewForm;
	
	ResetClickListener2(DocumentFragment viewForm)
	{
		this.viewForm = viewForm;
	}
	
	@Override
	public void onClick(View v) 
	{
		// Resets the filters by setting them up again with 0.
		viewForm.setupFilters(0);
	}
	
}
