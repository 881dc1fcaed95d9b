/*
 * Captures a request code and an intent so that whatever runs this Runnable later hands both,
 * unchanged, to the owner fragment's dispatch method.
 */
package com.evravex.spconnect3.calendar;

import android.content.Intent;

class DispatchRunnable implements Runnable {

    final SyncedCalendarFragment owner;
    final int requestCode;
    final Intent intent;

    DispatchRunnable(SyncedCalendarFragment a_owner, int a_requestCode, Intent a_intent) {
        owner = a_owner;
        requestCode = a_requestCode;
        intent = a_intent;
    }

    @Override
    public void run() {
        owner.dispatch(requestCode, intent);
    }
}
