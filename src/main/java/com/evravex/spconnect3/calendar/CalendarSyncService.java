package com.evravex.spconnect3.calendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the calendar sync adapter to the system's sync manager. One adapter serves
 * every binding.
 */
public class CalendarSyncService extends Service {

    private static final Object lock = new Object();
    private static CalendarSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        // The lock and the static field keep one adapter per process, even if the service is
        // created more than once.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so syncAdapter is set by now.
        return syncAdapter.getSyncAdapterBinder();
    }
}
