/*
 * Hands billing results that arrive by broadcast to the owning fragment's onActivityResult. Null
 * intents and any request code other than 28 are ignored.
 */
package com.evravex.spconnect3.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BillingResponseReceiver extends BroadcastReceiver
{
    final SyncedContactsFragment owner;

    BillingResponseReceiver(SyncedContactsFragment owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        if (intent == null)
        {
            return;
        }

        // A missing extra reads as 0, which fails the check below, so such broadcasts are dropped.
        int requestCode = intent.getIntExtra("request_code", 0);
        if (requestCode != 28)
        {
            return;
        }

        int resultCode = intent.getIntExtra("result_code", 0);
        // This can be null when the broadcast carries no response data, and it is passed on as is.
        Intent data = intent.getParcelableExtra("billing_response_data");

        owner.onActivityResult(requestCode, resultCode, data);

    }

}
