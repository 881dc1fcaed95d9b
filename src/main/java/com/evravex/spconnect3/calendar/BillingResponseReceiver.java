/*
 * Relays billing broadcasts to the fragment as if they were activity results. Only intents
 * carrying request code 27 are unpacked into a result code and data intent and passed to
 * onActivityResult; all others, and a null intent, are ignored.
 */
package com.evravex.spconnect3.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BillingResponseReceiver extends BroadcastReceiver
{
    final SyncedCalendarsFragment owner;

    BillingResponseReceiver(SyncedCalendarsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null){
            // A missing request_code extra reads as 0, which fails the check below, so such
            // broadcasts are dropped.
            int requestCode = intent.getIntExtra("request_code", 0);
            if (requestCode == 27) {
                int resultCode = intent.getIntExtra("result_code", 0);
                Intent data = intent.getParcelableExtra("billing_response_data");
                owner.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
