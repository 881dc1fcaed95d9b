/*
 * Defers a purchase result for later handling. The runnable captures the request code and result
 * intent, and when it runs it passes both to the fragment's handlePurchaseResult.
 */
package com.evravex.spconnect3.calendar;

import android.content.Intent;

class ActivityResultRunnable implements Runnable
{
    final SyncedCalendarsFragment owner;
    final int requestCode;
    final Intent resultIntent;

    ActivityResultRunnable(SyncedCalendarsFragment owner, int requestCode, Intent resultIntent)
    {
        this.owner = owner;
        this.requestCode = requestCode;
        this.resultIntent = resultIntent;
    }

    @Override
    public void run() {
        owner.handlePurchaseResult(requestCode, resultIntent);
    }
}
