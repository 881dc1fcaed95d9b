/*
 * Adds item click and long-click callbacks to a RecyclerView, keeping one instance per view in the
 * view's tag. The attach listener installs the shared handlers on each item view as it attaches.
 * Those handlers look up the adapter position before calling the registered listener.
 */
package com.evravex.spconnect3;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerItemClickSupport {

    //store the value of other click listeners
    ItemClickListener itemClickListener;
    ItemLongClickListener itemLongClickListener;

    /**
     * Define our click listeners for views we do manage
     */
    View.OnClickListener clickListener = new ChildClickListener(RecyclerItemClickSupport.this);
    View.OnLongClickListener longClickListener = new ItemLongClickHandler(RecyclerItemClickSupport.this);

    private RecyclerView.OnChildAttachStateChangeListener attachListener
            = new ChildAttachListener(RecyclerItemClickSupport.this);

     //RecyclerView
    final RecyclerView recyclerView;

    private RecyclerItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.setTag(R.id.item_click_support, RecyclerItemClickSupport.this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Reuses the instance stored in the tag, so repeated calls neither replace the listeners nor
     * add a second attach listener.
     */
    public static RecyclerItemClickSupport attachTo(RecyclerView view) {
        RecyclerItemClickSupport support = (RecyclerItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new RecyclerItemClickSupport(view);
        }
        return support;
    }

    /**
     * Affects only item views attached after this call, since the handlers are installed on
     * attach. Returns this for chaining.
     */
    public RecyclerItemClickSupport setOnItemClickListener(final ItemClickListener listener) {
        this.itemClickListener = listener;
        return RecyclerItemClickSupport.this;
    }

    public static abstract interface ItemLongClickListener {
        public abstract boolean onItemLongClick(RecyclerView recyclerView, int position, View view);
    }

    public static abstract interface ItemClickListener {
        public abstract void onItemClick(RecyclerView recyclerView, int position, View view);
    }

}
