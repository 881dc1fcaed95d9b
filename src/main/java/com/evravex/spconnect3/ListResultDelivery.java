/*
 * When run, hands the confirmed bookmark list to the dialog's listener. If the listener is null at
 * that moment, the list is dropped.
 */
package com.evravex.spconnect3;

import java.util.List;

class ListResultDelivery implements Runnable {
    final AddFavouritesDialogFragment fragment;
    final List items;

    ListResultDelivery(AddFavouritesDialogFragment fragment, List items) {
        super();
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public void run() {
        if (fragment.listener != null) {
            fragment.listener.onSelectionConfirmed(items);
        }
    }
}
