/*
 * Delivers the saved sync settings to the dialog's target fragment after the dialog has closed,
 * packing them into a Bundle passed to onConfirmed with the dialog's mode.
 */
package com.evravex.spconnect3.contacts;

import android.os.Bundle;

class SyncSettingsResultRunnable implements Runnable {
    final SyncSettingsSaveListener owner;
    final String title;
    final boolean twoWaySync;
    final int dayIntervalMinutes;
    final int nightIntervalMinutes;

    SyncSettingsResultRunnable(SyncSettingsSaveListener owner, String title, boolean twoWaySync, int dayIntervalMinutes, int nightIntervalMinutes) {
        this.owner = owner;
        this.title = title;
        this.twoWaySync = twoWaySync;
        this.dayIntervalMinutes = dayIntervalMinutes;
        this.nightIntervalMinutes = nightIntervalMinutes;
    }

    @Override
    public void run() {
        // save
        if (this.owner.owner.listener != null) {
            Bundle params = new Bundle();
            params.putString("title", title);
            params.putBoolean("two_way_sync", twoWaySync);
            // Day hours are read from the dialog when this runs rather than captured, so they
            // reflect the final range bar position.
            params.putInt("day_start_hour", this.owner.owner.dayStartHour);
            params.putInt("day_end_hour", this.owner.owner.dayEndHour);
            // The interval keys end in _minutes and differ from the dialog's argument keys, so
            // receivers must read these names.
            params.putInt("sync_interval_day_minutes", dayIntervalMinutes);
            params.putInt("sync_interval_night_minutes", nightIntervalMinutes);
            // Save goes through onConfirmed, the opposite of the cancel handler; callers must match
            // on that.
            this.owner.owner.listener.onConfirmed(params, this.owner.owner.mode);
        }
    }
}
