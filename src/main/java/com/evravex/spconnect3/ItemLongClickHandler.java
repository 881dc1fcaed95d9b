/*
 * Turns a long press on a RecyclerView item into a call to the registered item long-click
 * listener, passing the item's adapter position.
 */
package com.evravex.spconnect3;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class ItemLongClickHandler implements View.OnLongClickListener {
    final RecyclerItemClickSupport support;

    ItemLongClickHandler(RecyclerItemClickSupport support) {
        super();
        this.support = support;
    }

    /**
     * Returns the listener's answer, where true consumes the press, and returns false when no
     * listener is set. The position can be RecyclerView.NO_POSITION while the adapter has pending
     * changes.
     */
    @Override
    public boolean onLongClick(View view) {
        if (support.itemLongClickListener != null) {
            RecyclerView.ViewHolder viewHolder = support.recyclerView.getChildViewHolder(view);
            return support.itemLongClickListener.onItemLongClick(support.recyclerView,
                    viewHolder.getAdapterPosition(), view);
        }
        return false;
    }
}
