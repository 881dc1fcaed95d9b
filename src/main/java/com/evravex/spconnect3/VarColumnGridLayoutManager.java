package com.evravex.spconnect3;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid whose number of columns follows from the available width: as many columns of the given
 * width (in pixels) as fit, at least one.
 */
public class VarColumnGridLayoutManager extends GridLayoutManager {

	private int columnWidth;

	public VarColumnGridLayoutManager(Context context, int columnWidth) {
		// one column until the width is known
		super(context, 1);
		this.columnWidth = columnWidth;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Before measuring the width is 0, and the current count is kept; a column width of 0 or
		// less never changes it.
		if ((width > 0) && (columnWidth > 0)) {
			// For example, 1080 px of width with 300 px columns gives 3 columns. A width narrower
			// than one column still gives 1.
			int spanCount = Math.max(1, width / columnWidth);
			if (spanCount != getSpanCount()) {
				setSpanCount(spanCount);
			}
		}
		super.onLayoutChildren(recycler, state);
	}
}
