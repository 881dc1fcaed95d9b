package com.evravex.spconnect3;

/**
 * Holds the callback a screen implements to hear that one of its items changed.
 */
public class ItemChanges {

	public static interface ItemChangeListener {
		/**
		 * Called with the item that changed, by whoever changed it.
		 */
		public abstract void onItemChanged(ListItem item);
	}
}
