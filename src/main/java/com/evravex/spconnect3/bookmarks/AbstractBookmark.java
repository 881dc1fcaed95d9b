/*
 * Abstract layer that passes its four constructor arguments straight to BookmarkNode and adds no
 * state or behaviour of its own.
 */
package com.evravex.spconnect3.bookmarks;

public abstract class AbstractBookmark extends BookmarkNode {

	public AbstractBookmark(int itemId, String title, String icon, int parentId) {
		
		super(itemId, title, icon, parentId);

	}
	
}
