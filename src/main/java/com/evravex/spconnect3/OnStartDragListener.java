package com.evravex.spconnect3;

import android.support.v7.widget.RecyclerView;

/**
 * Implemented by whoever owns the touch helper so a row's handle can start a drag.
 */
public interface OnStartDragListener {
 
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
