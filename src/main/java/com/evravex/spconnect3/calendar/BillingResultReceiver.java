/*
 * Forwards broadcasts whose request_code extra is 27 to the owning SyncedCalendarFragment's
 * onActivityResult, passing the result code and the nested billing_response_data intent. A null
 * intent, or any other code, is ignored.
 */
package com.evravex.spconnect3.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BillingResultReceiver extends BroadcastReceiver {
    final SyncedCalendarFragment owner;

    BillingResultReceiver(SyncedCalendarFragment syncedCalendarFragment) {
        owner = syncedCalendarFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra reads as 0, which never equals 27, so such broadcasts are dropped
            // here.
            int requestCode = intent.getIntExtra("request_code", 0);
            if (requestCode == 27) {
                int resultCode = intent.getIntExtra("result_code", 0);
                Intent data = intent.getParcelableExtra("billing_response_data");
                owner.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
