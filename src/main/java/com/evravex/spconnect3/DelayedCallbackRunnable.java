/*
 * Delivers the chosen folder to AddToFavouritesDialogFragment's listener after the delay posted in
 * submitBookmark, pairing it with the fragment's bookmarkToAdd.
 */
package com.evravex.spconnect3;

import com.evravex.spconnect3.bookmarks.BookmarkFolder;

class DelayedCallbackRunnable implements Runnable {
	final AddToFavouritesDialogFragment fragment;
	final BookmarkFolder bookmark;
	
	DelayedCallbackRunnable (AddToFavouritesDialogFragment fragment, BookmarkFolder bookmark) {
		this.fragment = fragment;
		this.bookmark = bookmark;
	}
	
	@Override
	public void run() {
		// The listener is read when the runnable runs, not when it is posted.
		if (fragment.listener != null) {
			fragment.listener.onBookmarkAdded(
				fragment.bookmarkToAdd, bookmark);
		}
	}
}
