package com.evravex.spconnect3.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evravex.spconnect3.calendar.CalendarAuthenticator;

/**
 * Binds the system's account framework to the authenticator for the contacts sync account; the
 * calendar authenticator is reused here.
 */
public class ContactsAuthenticatorService extends Service {
    // Instance field that stores the authenticator object
    private CalendarAuthenticator authenticator;

    @Override
    public void onCreate() {
        // Create a new authenticator object
        authenticator = new CalendarAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
