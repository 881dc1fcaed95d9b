/*
 * Click handler that opens the hosting activity's context menu for the clicked view, reaching the
 * activity through the adapter's fragment.
 */
package com.evravex.spconnect3;

import android.view.View;

class ListItemMenuClickListener implements View.OnClickListener {
	final DocumentFragment.ListItemAdapter holder;
	
	ListItemMenuClickListener(DocumentFragment.ListItemAdapter listitemadapter) {
		holder = listitemadapter;
	}

	public void onClick(View view) {
		holder.fragment.getActivity().openContextMenu(view);
		
	}
}
