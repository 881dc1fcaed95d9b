package com.evravex.spconnect3;

import android.view.View;

/**
 * Opens the activity's context menu for the tapped view from inside the list adapter.
 */
class ContextMenuClickListener7 implements View.OnClickListener {
	final DocumentFragment.ListItemAdapter holder;
	
	ContextMenuClickListener7(DocumentFragment.ListItemAdapter listitemadapter) {
		holder = listitemadapter;
	}

	public void onClick(View view) {
		holder.outer.getActivity().openContextMenu(view);
		
	}
}
