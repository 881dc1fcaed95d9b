/*
 * Lets an adapter rebind a reused document row without searching its view tree each time. One
 * holder belongs to exactly one row view, given at construction.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of a document list row (doclib_listitem_row), each looked up on first use and kept.
 */
class DocListViewHolder {
	/**
	 * These fields stay null until their getter first runs, so code in this package should read
	 * them through the getters, not directly.
	 */
	ImageView docTypeIcon = null;
	TextView filenameText = null;
	TextView modifiedTimeText = null;
	ImageView contextMenuIcon = null;
	LinearLayout checkOutLayout = null;
	TextView checkOutText = null;
	CheckBox checkBox = null;
	/**
	 * The row that every lookup searches; it is set only by the constructor.
	 */
	View rowView;
	
	DocListViewHolder(View rowView) {
		this.rowView = rowView;
	}
	
	ImageView getDocTypeIcon() {
		// If the id is absent from the row, findViewById gives null, the field stays null, and
		// every later call searches again and returns null.
		if (docTypeIcon == null) {
			docTypeIcon = (ImageView) rowView.findViewById(R.id.imgDocType);
		}
		return docTypeIcon;
	}
	
	TextView getFilenameText() {
		if (filenameText == null) {
			filenameText = (TextView) rowView.findViewById(R.id.txtFilename);
		}
		return filenameText;
	}
	
	TextView getModifiedTimeText() {
		if (modifiedTimeText == null) {
			modifiedTimeText = (TextView) rowView.findViewById(R.id.txtModifiedTime);
		}
		return modifiedTimeText;
	}
	
	ImageView getContextMenuIcon() {
		if (contextMenuIcon == null) {
			contextMenuIcon = (ImageView) rowView.findViewById(R.id.imgContextMenu);
		}
		return contextMenuIcon;
	}
	
	LinearLayout getCheckOutLayout() {
		if (checkOutLayout == null) {
			checkOutLayout = (LinearLayout) rowView.findViewById(R.id.layoutCheckOutTo);
		}
		return checkOutLayout;
	}
	
	TextView getCheckOutText() {
		if (checkOutText == null) {
			checkOutText = (TextView) rowView.findViewById(R.id.txtCheckOutTo);
		}
		return checkOutText;
	}
	
	CheckBox getCheckBox() {
		if (checkBox == null) {
			checkBox = (CheckBox) rowView.findViewById(R.id.checkBox1);
		}
		return checkBox;
	}
}
