/*
 * Callbacks for checking items, and for asking about and performing moves.
 */
package com.evravex.spconnect3;

public interface ItemSelectionListener {
    void onItemChecked(int position);

    void onItemMoved(int fromPosition, int toPosition);

    boolean canMoveItem(int fromPosition, int toPosition);
}
