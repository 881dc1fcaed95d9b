/*
 * Receives billing broadcasts and hands those tagged with request code 28 to the fragment's
 * onActivityResult, as if the result had come back from an activity.
 */
package com.evravex.spconnect3.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BillingResponseReceiver2 extends BroadcastReceiver {
    final ContactsSyncManagementFragment owner;

    BillingResponseReceiver2(ContactsSyncManagementFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            int requestCode = intent.getIntExtra("request_code", 0);
            // Other request codes are dropped, as are a missing code (read as 0) and a null
            // intent.
            if (requestCode == 28) {
                int resultCode = intent.getIntExtra("result_code", 0);
                Intent data = (Intent) intent.getParcelableExtra("billing_response_data");

                owner.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
