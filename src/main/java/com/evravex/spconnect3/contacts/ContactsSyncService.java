package com.evravex.spconnect3.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the contacts sync adapter to the system's sync manager. One adapter serves
 * every binding.
 */
public class ContactsSyncService extends Service {

    private static final Object lock = new Object();
    private static ContactsSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        // The lock keeps two services created at once from building two adapters, so every bind
        // returns the same one.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so the adapter is set by now.
        return syncAdapter.getSyncAdapterBinder();
    }
}
