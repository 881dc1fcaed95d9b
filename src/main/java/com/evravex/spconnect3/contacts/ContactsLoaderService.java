package com.evravex.spconnect3.contacts;

import android.app.IntentService;
import android.content.Intent;

/**
 * Worker name passed to IntentService, used for its background thread.
 */
public class ContactsLoaderService extends IntentService {

    public ContactsLoaderService() {
        super("ContactsLoaderService");
    }

    // Incoming intents are accepted but not processed.
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
