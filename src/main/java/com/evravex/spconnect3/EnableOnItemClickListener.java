/*
 * Enables the people picker's OK button when any list row is tapped; the fragment's okButton must
 * already be set when the first tap arrives.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

class EnableOnItemClickListener implements AdapterView.OnItemClickListener
{
	
	final PeoplePickerDialogFragment fragment;
	
	EnableOnItemClickListener(PeoplePickerDialogFragment fragment) 
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
	{
		this.fragment.okButton.setEnabled(true);
	}
	
}
