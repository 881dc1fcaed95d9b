/*
 * Starts a drag of a favourites row when a finger goes down on the view, by handing the row's view
 * holder to the adapter's OnStartDragListener.
 */
package com.evravex.spconnect3;

import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class DragTouchListener implements View.OnTouchListener {
final TreeFragment.FavouritesAdapter adapter;
final TreeFragment.FavouriteViewHolder holder;

DragTouchListener (TreeFragment.FavouritesAdapter adapter, TreeFragment.FavouriteViewHolder holder) {
	this.adapter = adapter;
	this.holder = holder;
}

@Override
public boolean onTouch(View v, MotionEvent event) {
	Log.v("FavouritesFragmentRecyclerListAdapter", "onTouch()");
	// Only the initial down event starts the drag; move and up events pass through untouched.
	if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
		Log.v("FavouritesFragmentRecyclerListAdapter", "handle - MotionEvent.ACTION_DOWN");
		adapter.listener.onStartDrag(holder);
	}
	// Returning false leaves the event unconsumed, so the view's own touch handling still runs.
	return false;
}
}
