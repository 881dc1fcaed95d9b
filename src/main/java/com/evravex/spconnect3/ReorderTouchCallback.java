package com.evravex.spconnect3;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drag and drop of favourites in the grid. Rows move in every direction, and only in re-order mode
 * (3), where the handles start the drag; there is no swipe and no long-press drag. Each step moves
 * the child in the folder at once, and the drop is reported to the adapter at the end.
 */
public class ReorderTouchCallback extends ItemTouchHelper.Callback {

    private final TreeFragment.FavouritesAdapter adapter;
    private final int mode;
    private int dragFrom = -1;
    private int dragTo = -1;

    public ReorderTouchCallback(TreeFragment.FavouritesAdapter adapter, int mode) {
        this.adapter = adapter;
        this.mode = mode;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Outside mode 3 no direction is allowed, so rows can neither be dragged nor swiped.
        if (mode != 3) {
            return makeMovementFlags(0, 0);
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // dragFrom is kept from the first step of a drag only, while dragTo follows every step, so
        // together they give the start and final positions.
        if (dragFrom == -1) {
            dragFrom = from;
        }
        dragTo = to;
        return adapter.canMoveItem(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemChecked(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // the row being dragged is highlighted
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ProgressListener) {
            ((ProgressListener) viewHolder).onFinish();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The default clearView resets the row's drawing state before the row's own end-of-drag
        // hook runs.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ProgressListener) {
            ((ProgressListener) viewHolder).onStart();
        }
        // A row picked up and released without any move never sets these, so no move is reported.
        if (dragFrom != -1 && dragTo != -1) {
            adapter.onItemMoved(dragFrom, dragTo);
        }
        // Reset so the next drag records a new start position.
        dragFrom = -1;
        dragTo = -1;
    }
}
