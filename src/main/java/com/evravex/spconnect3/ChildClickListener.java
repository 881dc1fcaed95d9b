/*
 * Forwards a click on a RecyclerView child to the item-click listener held by a
 * RecyclerItemClickSupport. It passes along the RecyclerView, the child's adapter position and the
 * clicked view, and does nothing while no listener is set.
 */
package com.evravex.spconnect3;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class ChildClickListener implements View.OnClickListener {
    final RecyclerItemClickSupport listHolder;

    ChildClickListener(RecyclerItemClickSupport clickSupport) {
        listHolder = clickSupport;
    }

    @Override
    public void onClick(View view) {
        if (listHolder.itemClickListener != null) {
            RecyclerView.ViewHolder holder = listHolder.recyclerView.getChildViewHolder(view);
            listHolder.itemClickListener.onItemClick(listHolder.recyclerView, holder.getAdapterPosition(), view);
        }
    }
}
