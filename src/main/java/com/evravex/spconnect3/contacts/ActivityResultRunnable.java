/*
 * Defers a purchase result to the fragment: it captures the result code and Intent now, and
 * running it forwards both to handlePurchaseResult.
 */
package com.evravex.spconnect3.contacts;

import android.content.Intent;

class ActivityResultRunnable implements Runnable {

    final SyncedContactsFragment fragment;
    final int resultCode;
    final Intent data;

    ActivityResultRunnable(SyncedContactsFragment fragment, int resultCode, Intent data) {
        this.fragment = fragment;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public void run() {
        fragment.handlePurchaseResult(resultCode, data);
    }

}
