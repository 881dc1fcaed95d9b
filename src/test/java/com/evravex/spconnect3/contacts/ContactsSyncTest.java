/*
 * Runs the contacts sync without the screens: ContactsSyncTask does the settings dialog's save for
 * the server's "Contacts" list, then ContactsSyncAdapter.onPerformSync is called directly with the
 * periodic sync's extras. Results are read back from the contacts provider and from the server's
 * list. setUp finds the list among the site's lists and installs a billing service holding a
 * contacts subscription; the last test swaps it for a calendar-only one. The device helper
 * flattens Data rows per raw contact, so assertions can match by display name.
 */
package com.evravex.spconnect3.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.android.vending.billing.IInAppBillingService;
import com.evravex.spconnect3.AppTestRunner;
import com.evravex.spconnect3.ListInfo;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.SiteDatabase;
import com.evravex.spconnect3.SpWebServiceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import devicestubs.ContactsProviderStandIn;
import stubserver.SpStubServer;

@RunWith(AppTestRunner.class)
public class ContactsSyncTest {
    /**
     * Account type under which the task registers the synced contacts account.
     */
    private static final String TYPE = "com.evravex.spconnect.contacts";

    private SpStubServer server;
    private SiteConnection site;
    private ListInfo contacts;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        server = SpStubServer.start();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        site = new SiteConnection(server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
        SiteDatabase.getInstance().saveSite(site);
        // Element 1 of the returned array holds the site's lists; the one titled "Contacts" is
        // kept, and if none matches the field stays null and the tests fail on it.
        for (Object o : (List<?>) SpWebServiceUtil.getListCollection(site, site.url)[1]) {
            if (((ListInfo) o).title.equals("Contacts"))
                contacts = (ListInfo) o;
        }
        IInAppBillingService.Unpaid store = new IInAppBillingService.Unpaid();
        store.addPurchase("subs", "contacts_sync_monthly");
        MyApp.billingService = store;
        MyApp.loadSubscriptions();
    }

    @After
    public void tearDown() {
        server.stop();
        MyApp.billingService = null;
        MyApp.loadSubscriptions();
    }

    /** The settings dialog's save for the picked list, then the syncs the sync manager would run. */
    private Account pickAndSync(String name) {
        // Runs on the test thread, so the save has finished when run() returns; every test expects
        // status 0 from it.
        ContactsSyncTask task = new ContactsSyncTask(0, site, contacts.rootFolder, name, 9 * 60, 17 * 60, 5, 60, true);
        task.run();
        assertEquals(0, task.status);
        Account account = new Account(name, TYPE);
        sync(account);
        return account;
    }

    private static void sync(Account account) {
        // The first periodic sync the task registered for the account supplies the extras a
        // scheduled sync would get; if none was registered, get(0) throws.
        Bundle extras = ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).extras;
        // Called directly, with no provider client, in place of a sync started by the system.
        new ContactsSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(account, extras, ContactsContract.AUTHORITY, null, new SyncResult());
    }

    /** Display name -> "mimetype:value" data of each device contact. */
    private Map<String, String> device() {
        Map<String, Long> names = new HashMap<String, Long>();
        Map<String, String> all = new HashMap<String, String>();
        // Every Data row of every raw contact in one query.
        Cursor c = resolver.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2}, null, null, null);
        Map<Long, StringBuilder> byContact = new HashMap<Long, StringBuilder>();
        while (c.moveToNext()) {
            long id = c.getLong(0);
            // A StructuredName row's DATA1 is the display name, which maps the name to its raw
            // contact id; contacts without one are left out, and a repeated name keeps the last id
            // read.
            if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(1)))
                names.put(c.getString(2), id);
            if (!byContact.containsKey(id))
                byContact.put(id, new StringBuilder());
            // Each row adds "kind:value;", the kind being its MIME type after the last slash, so a
            // phone row reads "phone_v2:<number>;".
            byContact.get(id).append(c.getString(1).replaceAll(".*/", "")).append(':').append(c.getString(2)).append(';');
        }
        c.close();
        for (Map.Entry<String, Long> e : names.entrySet())
            all.put(e.getKey(), byContact.get(e.getValue()).toString());
        return all;
    }

    @Test
    public void aPickedServerContactListAppearsInTheDeviceContacts() {
        pickAndSync("Team contacts");

        Map<String, String> device = device();
        // The server list's three contacts all arrive on the device.
        assertEquals(device.keySet().toString(), 3, device.size());
        String jane = device.get("Jane Doe");
        assertTrue(device.toString(), jane != null && jane.contains("phone_v2:+1 555 0101") && jane.contains("email_v2:jane.doe@example.test"));
    }

    @Test
    public void aServerChangeAndADeviceChangeMeetOnTheNextSync() throws Exception {
        Account account = pickAndSync("Team contacts");
        // the user changes Jane's mobile number in the device's contacts app
        ContentValues phone = new ContentValues();
        phone.put(Phone.NUMBER, "+1 555 0199");
        // Exactly one phone row holds the old number, so the update must change one row.
        assertEquals(1, resolver.update(Data.CONTENT_URI, phone, Data.MIMETYPE + " = ? AND " + Phone.NUMBER + " = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE, "+1 555 0101"}));
        // At the same time, item 2 on the server gets a new company.
        com.evravex.spconnect3.calendar.CalendarSyncTest.editOnServer(site.url, contacts.rootFolder, 2, "Company", "Fabrikam Consulting");

        sync(account);

        // One sync carries both ways: the device gets the server's company, and the server's
        // changes read without a token show Jane's new number with her last name kept.
        assertTrue(device().toString(), device().get("John Smith").contains("organization:Fabrikam Consulting"));
        String janeOnServer = null;
        for (ContactItem item : SpWebServiceUtil.getContactChanges(MyApp.createClient(site, true).client, site, contacts.rootFolder,
                site.url, 100, null, null).batch.contacts) {
            if ("Jane".equals(item.firstName))
                janeOnServer = item.cellPhone + " " + item.lastName;
        }
        assertEquals("+1 555 0199 Doe", janeOnServer);
    }

    @Test
    public void aContactDeletedOnTheDeviceIsDeletedOnTheServerOnce() throws Exception {
        Account account = pickAndSync("Team contacts");
        // the user deletes Jane in the device's contacts app
        Cursor c = resolver.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID}, Data.DATA1 + " = ?", new String[]{"Jane Doe"}, null);
        assertTrue(c.moveToNext());
        long jane = c.getLong(0);
        c.close();
        // The raw contact is deleted from the app side, without the sync adapter flag, which the
        // next sync must pass on to the server.
        assertEquals(1, resolver.delete(android.content.ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, jane), null, null));

        sync(account);

        // The server list drops from three contacts to two.
        assertEquals(2, SpWebServiceUtil.getContactChanges(MyApp.createClient(site, true).client, site, contacts.rootFolder,
                site.url, 100, null, null).batch.contacts.size());
        // the sync adapter removed the deleted contact, so the next sync sends nothing
        c = resolver.query(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                null, ContactsContract.RawContacts.DELETED + " = 1", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void withoutTheContactsSubscriptionTheSyncIsRefusedAndMarkedFailed() {
        // A calendar-only subscription replaces the contacts one before the save.
        IInAppBillingService.Unpaid store = new IInAppBillingService.Unpaid();
        store.addPurchase("subs", "calendar_sync_yearly");
        MyApp.billingService = store;
        MyApp.loadSubscriptions();

        // The task still returns status 0, so the refusal comes from the sync adapter: no contact
        // reaches the device and the synced entry is marked lastSyncFailed = 1.
        pickAndSync("Team contacts");

        assertTrue(device().isEmpty());
        SyncedContactsStore.SyncedContact synced = SyncedContactsStore.getInstance().getContactsForList(site.id, contacts.rootFolder).get(0);
        assertEquals(1, synced.lastSyncFailed);
    }
}
