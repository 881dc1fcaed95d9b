/*
 * Gives each item view of the RecyclerView the shared click and long-click handlers as it
 * attaches. Each kind is installed only if its item listener is set at that moment.
 */
package com.evravex.spconnect3;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class ChildAttachListener implements RecyclerView.OnChildAttachStateChangeListener {
    final RecyclerItemClickSupport support;

    ChildAttachListener(RecyclerItemClickSupport support) {
        super();
        this.support = support;
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        if (support.itemClickListener != null) {
            view.setOnClickListener(support.clickListener);
        }
        if (support.itemLongClickListener != null) {
            view.setOnLongClickListener(support.longClickListener);
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }
}
