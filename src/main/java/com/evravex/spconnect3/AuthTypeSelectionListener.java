/*
 * Turns the spinner position chosen in an AddSiteFragment into its numeric authType, then enables
 * only the input fields that type uses.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

class AuthTypeSelectionListener implements AdapterView.OnItemSelectedListener {
	final AddSiteFragment owner;
	
	AuthTypeSelectionListener(AddSiteFragment aft)
	{
		owner = aft;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> paret, View v, int position, long row)
	{
		 // Positions 0 to 4 map to codes 3, 4, 1, 2 and 5; any other position leaves the previous
		 // authType in place.
		 switch(position) {
		 case 0:
			 this.owner.authType = 3;
			 break;
		 case 1:
			 this.owner.authType = 4;
			 break;
		 case 2:
			 this.owner.authType = 1;
			 break;
		 case 3:
			 this.owner.authType = 2;
			 break;
		 case 4:
			 this.owner.authType = 5;
			 break;
		}
		
		this.owner.domainEdit.setEnabled(this.owner.authType == 1 || this.owner.authType == 5);

		// Example: position 1 gives code 4, which disables the domain, username and password
		// fields together.
		if(this.owner.authType == 4) {
			this.owner.usernameEdit.setEnabled(false);
			this.owner.passwordEdit.setEnabled(false);
		} else {
			this.owner.usernameEdit.setEnabled(true);
			this.owner.passwordEdit.setEnabled(true);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
