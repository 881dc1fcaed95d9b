/*
 * Connects the in-app billing service to app-wide state. When the service connects, its binder is
 * wrapped as the billing interface, stored in a static field on MyApp, and subscriptions are
 * loaded. When it disconnects, that field is cleared to null.
 */
package com.evravex.spconnect3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

// This is the listener which handles connection to the billing service.
class BillingConnection implements ServiceConnection {

    final MyApp app;
    BillingConnection(MyApp app) {
        this.app = app;
    }

    public void onServiceConnected(ComponentName name,IBinder service) {
        MyApp.billingService = IInAppBillingService.Stub.asInterface(service);
        MyApp.loadSubscriptions();
    };

    public void onServiceDisconnected(ComponentName name) {
        MyApp.billingService = null;
    };
}
