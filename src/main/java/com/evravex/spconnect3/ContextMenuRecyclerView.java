package com.evravex.spconnect3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * RecyclerView whose context menu tells which item it was opened on, as a ListView does: the
 * menu info carries the adapter position of the pressed child.
 */
public class ContextMenuRecyclerView extends RecyclerView {

	/**
	 * Null until the first context menu; kept between menus rather than cleared.
	 */
	private RecyclerContextMenuInfo contextMenuInfo;

	public ContextMenuRecyclerView(Context context) {
		super(context);
	}

	public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// Returned to the menu callbacks as the menuInfo of the context menu.
		return contextMenuInfo;
	}

	@Override
	public boolean showContextMenuForChild(View originalView) {
		// Remembers the item before the menu is built, so onCreateContextMenu and
		// onContextItemSelected can read its position.
		int position = getChildAdapterPosition(originalView);
		// A child with no adapter position gives -1; the info from the previous menu is then left
		// in place.
		if (position >= 0) {
			contextMenuInfo = new RecyclerContextMenuInfo(position);
		}
		return super.showContextMenuForChild(originalView);
	}

	public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
		public int position;

		public RecyclerContextMenuInfo(int position) {
			this.position = position;
		}
	}
}
