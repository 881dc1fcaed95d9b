package com.evravex.spconnect3;

import android.support.v7.widget.GridLayoutManager;

/**
 * Cell sizes of the picture grid: the footer with the "more" button spans the whole row, every
 * picture takes one cell.
 */
class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
	final DocLibFragment owner;
	final VarColumnGridLayoutManager manager;

	HeaderSpanSizeLookup(DocLibFragment owner, VarColumnGridLayoutManager manager) {
		this.owner = owner;
		this.manager = manager;
	}

	@Override
	public int getSpanSize(int position) {
		// The span count is read on every call, so the footer stays full width after the column
		// count changes.
		return owner.pictureAdapter.isFooterPosition(position) ? manager.getSpanCount() : 1;
	}
}
