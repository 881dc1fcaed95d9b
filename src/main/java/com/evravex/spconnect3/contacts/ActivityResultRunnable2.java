/*
 * Defers a purchase result to the contacts sync fragment: the request code and data captured at
 * construction are passed to onPurchaseResult when this runs.
 */
package com.evravex.spconnect3.contacts;

import android.content.Intent;

class ActivityResultRunnable2 implements Runnable {
    final ContactsSyncManagementFragment owner;
    final int requestCode;
    final Intent data;

    ActivityResultRunnable2(ContactsSyncManagementFragment owner, int requestCode, Intent data) {
        this.owner = owner;
        this.requestCode = requestCode;
        this.data = data;
    }

    @Override
    public void run() {
        this.owner.onPurchaseResult(this.requestCode, this.data);
    }
}
