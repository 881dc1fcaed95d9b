/*
 * Broadcast receiver that, on any intent it receives, sets the Joda-Time default zone to match the
 * JVM's current default TimeZone. Joda-Time date handling then follows the system zone.
 */
package com.evravex.spconnect3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

// Updates the Joda-Time default zone from the system default zone.
class TimeZoneReceiver extends BroadcastReceiver {

    final MyApp app;

    TimeZoneReceiver(MyApp app) {
        super();
        this.app = app;
    }

    public void onReceive(Context context, Intent intent) {
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    } ;

}
