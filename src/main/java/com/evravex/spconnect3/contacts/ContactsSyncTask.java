/*
 * Background job that creates or updates one synced contacts list and schedules its periodic sync.
 * run looks up the stored row by localId. syncToAccount then either adds a new Android account and
 * store row, or updates the existing row's schedule. On success the row is reloaded, and its
 * current interval, in seconds, is registered with ContentResolver for the contacts authority,
 * with extras naming the site, list and row.
 */
package com.evravex.spconnect3.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.BackgroundTask;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.MyApp;

import org.joda.time.LocalDateTime;

public class ContactsSyncTask extends BackgroundTask
{
    /**
     * Store row id of the sync; replaced with the new row id when syncToAccount creates one.
     */
    public int localId;
    private SyncedContactsStore store;
    private SiteConnection site;
    private String listId;
    private String accountName;
    private int dayStartHour;
    private int dayEndHour;
    private int dayIntervalMinutes;
    private int nightIntervalMinutes;
    private boolean twoWaySync;

    private SyncedContactsStore.SyncedContact syncedItem;

    public ContactsSyncTask(int localId, SiteConnection site, String listId, String accountName, int dayStartHour, int dayEndHour, int dayIntervalMinutes, int nightIntervalMinutes, boolean twoWaySync)
    {
        this.localId = localId;
        this.site = site;
        this.listId = listId;
        this.accountName = accountName;
        this.dayStartHour = dayStartHour;
        this.dayEndHour = dayEndHour;
        this.dayIntervalMinutes = dayIntervalMinutes;
        this.nightIntervalMinutes = nightIntervalMinutes;
        this.twoWaySync = twoWaySync;
    }

    // Returns 0 on success, 1 on error, 2 when an account with this name already exists
    private int syncToAccount(String accountName, int dayStartHour, int dayEndHour, int dayIntervalMinutes, int nightIntervalMinutes, boolean twoWaySync)
    {
        int status = 0;
        // With no stored row this is a new sync, and the account name must be unique among
        // accounts of this type, compared case-sensitively.
        if (syncedItem == null)
        {
            AccountManager mgr = AccountManager.get(MyApp.getAppContext());
            Account[] accounts = mgr.getAccountsByType("com.evravex.spconnect.contacts");
            for (Account a : accounts) {
                if (org.apache.commons.lang3.StringUtils.equals(a.name, accountName))
                    return 2;
            }

            if (!mgr.addAccountExplicitly(new Account(accountName, "com.evravex.spconnect.contacts"), null, null))
                status = 1;
            else {
                // The store keeps a read-only flag, the inverse of twoWaySync, so two-way sync is
                // stored as 0.
                localId = store.insertContact(site.id, listId, 1, accountName, dayStartHour, dayEndHour, dayIntervalMinutes, nightIntervalMinutes, !twoWaySync ? 1 : 0);
                if (localId > 0)
                    AppLog.info(site.id, listId, 201, localId, "Created local contacts = " + accountName);
                else
                    status = 1;
            }
        }
        else {
            // A failed update is only logged: status stays 0 and the sync is still rescheduled.
            boolean res = store.updateSchedule(syncedItem.rowId, site.id, listId, dayStartHour, dayEndHour, dayIntervalMinutes, nightIntervalMinutes, !twoWaySync ? 1 : 0);
            if (!res)
                AppLog.error(site.id, listId, 201, localId, "Error: Failed to update SPConnect contacts.");
        }

        return status;
    }

    @Override
    public void run()
    {
        final boolean firstSync;

        store = SyncedContactsStore.getInstance();
        syncedItem = store.findById(localId);

        // Captured before syncToAccount, which may insert a row, so the later branch knows whether
        // the account is new.
        firstSync = syncedItem == null;

        status = syncToAccount(accountName, dayStartHour, dayEndHour, dayIntervalMinutes, nightIntervalMinutes, twoWaySync);
        if (status == 0)
        {
            // Reloaded because a new sync has just been given a fresh localId and the earlier
            // lookup returned null.
            syncedItem = store.findById(localId);

            // Minutes to seconds, e.g. 60 becomes 3600.
            int intervalSeconds = syncedItem.getSyncIntervalAt(new LocalDateTime()) * 60;

            Account account = new Account(accountName, "com.evravex.spconnect.contacts");
            // Only a new account needs to be marked syncable and set to sync automatically.
            if (firstSync) {
                ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
                Bundle params = new Bundle();
                params.putInt("site_id", site.id);
                params.putString("list_id", listId);
                params.putInt("synced_contacts_item_id", syncedItem.rowId);

                ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, params, intervalSeconds);
            } else {
                Bundle params = new Bundle();
                params.putInt("site_id", site.id);
                params.putString("list_id", listId);
                params.putInt("synced_contacts_item_id", syncedItem.rowId);

                AppLog.info(site.id, listId, 201, localId, String.format("Update periodic syncInterval: %s mins", intervalSeconds / 60));
                // Uses the same account, authority and extras as the first registration, so the
                // platform updates that periodic sync's interval instead of adding another.
                ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, params, intervalSeconds);
            }
        }
    }
}
