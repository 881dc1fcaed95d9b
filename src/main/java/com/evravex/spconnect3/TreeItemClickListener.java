/*
 * Opens the file or folder behind a tapped row of a DocumentFragment's list.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

class TreeItemClickListener implements AdapterView.OnItemClickListener {
	final DocumentFragment owner;
	
	TreeItemClickListener (DocumentFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position counts header rows, so they are subtracted first; with one header, position 1
		// maps to items index 0.
		position = position - owner.listView.getHeaderViewsCount();
		ListItem fileOrFolder = owner.listItems.items.get(position);
		owner.openItem(fileOrFolder);
	}
}
