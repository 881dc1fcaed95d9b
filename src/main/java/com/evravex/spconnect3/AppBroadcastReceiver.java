/*
 * Broadcast receiver that asks the app object to recompute its storage state on every intent it
 * gets, without reading the intent's action or extras.
 */
package com.evravex.spconnect3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AppBroadcastReceiver extends BroadcastReceiver
{
    final MyApp app;

    AppBroadcastReceiver(MyApp app)
    {
        this.app = app;
    }

    public void onReceive(Context context, Intent intent)
    {
        app.updateStorageState();
    }
}
