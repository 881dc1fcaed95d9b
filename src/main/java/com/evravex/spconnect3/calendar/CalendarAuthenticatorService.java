package com.evravex.spconnect3.calendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the binder of the calendar account authenticator.
 */
public class CalendarAuthenticatorService extends Service {

    private CalendarAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        // Valid only after onCreate has built the authenticator, which the service lifecycle
        // guarantees before binding.
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new CalendarAuthenticator(this);
    }
}
