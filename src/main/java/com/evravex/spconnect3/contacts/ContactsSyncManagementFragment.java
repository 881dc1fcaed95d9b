/*
 * Drives the settings screen that syncs one SharePoint list's contacts into a device sync account.
 * onCreate loads the list and any stored synced item, taking the item id from saved state or
 * arguments. SettingsAdapter then shows two rows while nothing is synced and six once an item
 * exists. Enabling sync goes through a permission request (code 6), a price query (task 53), a
 * purchase (request 28) and a setup dialog (request 29); confirming that dialog runs task 52,
 * which creates the item and requests a first sync. Disabling asks for confirmation (request 26)
 * and then removes the account and the stored rows.
 */
package com.evravex.spconnect3.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.BaseFragment2;
import com.evravex.spconnect3.BillingSkuDetailsTask;
import com.evravex.spconnect3.ConfirmDialogFragment;
import com.evravex.spconnect3.SharePointDatabase;
import com.evravex.spconnect3.ListInfo;
import com.evravex.spconnect3.DocumentFragment;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.Subscription;
import com.evravex.spconnect3.SyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ContactsSyncManagementFragment extends BaseFragment2 implements SyncTask.TaskListener, ConfirmDialogFragment.ConfirmCallback {
    private SyncedContactsStore syncStore;
    /**
     * Null until the list is synced; getCount, getTitle, triggerSync and both row switches branch
     * on it.
     */
    SyncedContactsStore.SyncedContact syncedItem;
    SiteConnection site;
    ListInfo spList;
    private String listId;
    /**
     * Row id of the synced item, written to onSaveInstanceState so it survives recreation; it is 0
     * when none was passed.
     */
    private int syncedItemId;
    SettingsAdapter settingsAdapter;
    /**
     * Built in onCreate and registered for local broadcasts only between onStart and onStop.
     */
    private BroadcastReceiver purchaseReceiver;
    /**
     * Holds the SyncTask in flight (52 or 53); onTaskFinished clears it before anything else.
     */
    private SyncTask runningTask = null;
    private ListView listView;

    /**
     * Removes the device account for each of the site's synced contact entries, then deletes those
     * entries. The accounts must go first, because the loop reads their names from entries that
     * the final delete removes.
     */
    public static void deleteSyncedItem(int siteId) {
        SyncedContactsStore syncStore = SyncedContactsStore.getInstance();
        for (SyncedContactsStore.SyncedContact syncedItem : syncStore.getContactsForSite(siteId)) {
            String accountName = syncedItem.name;
            // The account is rebuilt from the stored name, using the same fixed account type as
            // everywhere else in this class.
            Account account = new Account(accountName, "com.evravex.spconnect.contacts");
            AccountManager.get(MyApp.getAppContext()).removeAccount(account, null, null);
        }
        syncStore.deleteForSite(siteId);
    }


    /**
     * Supplies the fixed settings menu. getView chooses each row's content by position, so the
     * order of items must match those position branches.
     */
    class SettingsAdapter extends BaseAdapter {
        /**
         * Gives the listeners created with this adapter a way to reach the fragment's state and
         * methods.
         */
        final ContactsSyncManagementFragment owner = ContactsSyncManagementFragment.this;
        private List<String> items = new ArrayList<>();

        public SettingsAdapter() {
            items.add("Create/Delete Contacts");
            items.add("Show Contacts");
            items.add("Enable/Disable Autosync");
            items.add("Sync Now");
            items.add("Show Log");
            items.add("Settings");
        }

        /**
         * Returns only rows 0 and 1 until an item exists, because row 2 reads syncedItem.name and
         * would fail without one.
         */
        public int getCount() {
            if (syncedItem != null)
                return items.size();
            else
                return 2;
        }

        public Object getItem(int position) {
            return items;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Tapping row 0 does nothing because that row works only through its switch.
            if (position == 0)
                return false;
            return true;

        }

        /**
         * Reused views keep their old text and visibility, so every branch resets them. Row 3 sets
         * text2 only when a last sync time exists.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.synced_calendar_settings_row1, parent, false);

            TextView txt1 = (TextView) convertView.findViewById(R.id.text1);
            TextView txt2 = (TextView) convertView.findViewById(R.id.text2);
            Switch sw = (Switch) convertView.findViewById(R.id.switchEnable);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

            if (position == 0) {
                sw.setVisibility(View.VISIBLE);
                // The listener is removed before setChecked, so setting the state for display does
                // not start the enable or disable flow in SyncSwitchListener.
                sw.setOnCheckedChangeListener(null);
                imageView.setVisibility(View.GONE);
                txt1.setText(R.string.contacts_sync);
                if (syncedItem != null)
                    sw.setChecked(true);
                else {
                    sw.setChecked(false);
                    txt2.setText("");
                }

                sw.setOnCheckedChangeListener(new SyncSwitchListener(this));

            } else if (position == 1) {
                sw.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                txt1.setText(R.string.show_sharepoint_contacts);
                txt2.setText("");
            } else if (position == 2) {
                sw.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                txt1.setText(R.string.auto_sync);
                // The autosync state is read from the system for this account, not from the store.
                Account account = new Account(syncedItem.name, "com.evravex.spconnect.contacts");
                boolean autoSync = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
                // The listener is detached for the same reason as in row 0, so showing the current
                // state does not write it back.
                sw.setOnCheckedChangeListener(null);
                sw.setChecked(autoSync);
                if (autoSync)
                    txt2.setText(R.string.sync_is_enabled);
                else
                    txt2.setText(R.string.sync_is_disabled);
                sw.setOnCheckedChangeListener(new AccountSyncListener(this, account, txt2));
            } else if (position == 3) {
                sw.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                txt1.setText(R.string.sync_now);
                // The store keys the last sync time by site id and the list's root folder, which
                // is the same value held in listId.
                long lastSyncTime = syncStore.getLastSyncTime(site.id, spList.rootFolder);
                // A time of 0 or less means no sync has been recorded. A positive millisecond
                // value is turned into local time and shown after the "last synced" text.
                if (lastSyncTime > 0) {
                    LocalDateTime dt = new LocalDateTime(lastSyncTime);
                    DateTimeFormatter fmt = DateTimeFormat.mediumDateTime();
                    txt2.setText(getString(R.string.last_synced) + " " + dt.toString(fmt));
                }
            } else if (position == 4) {
                sw.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                txt1.setText(R.string.show_log);
                txt2.setText("");
            } else if (position == 5) {
                sw.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                txt1.setText(R.string.settings);
                txt2.setText("");
            }
            return convertView;
        }
    }

    /**
     * Shows this site and list's 200 most recent log rows, newest first by _id, in a dialog. The
     * cursor stays open while the list reads from it and is passed to the dismiss listener, which
     * closes it.
     */
    final void showSyncLog() {

        SharePointDatabase db = SharePointDatabase.getInstance();
        SQLiteDatabase sdb = db.getWritableDatabase();

        final int logLimit = 200;
        // Only the fixed limit is formatted into the SQL; the site id and list id are passed as
        // bound arguments.
        String sql = String.format("SELECT _id, TimeMillis, LogString FROM Log WHERE SiteId=? AND ListId = ? ORDER BY _id DESC LIMIT %d", logLimit);
        final Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(site.id), listId});
        LogCursorAdapter adapter = new LogCursorAdapter(getActivity(),
                cursor,
                0);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sync_log);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.synced_calendar_log, null, false);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        builder.setView(view);
        builder.setOnDismissListener(new CursorCloseOnDismissListener(this, cursor));
        builder.setPositiveButton(this.getString(R.string.email_log), new SendLogEmailListener(this));
        builder.setNegativeButton(R.string.cancel, new DismissClickListener(this));
        builder.show();
    }

    /**
     * Asks for details of the two contacts-sync subscription SKUs; the in-app SKU list is left
     * empty. When no billing service is available, it shows an error and posts an adapter refresh
     * after 100 ms instead.
     */
    private void queryProducts() {
        ArrayList<String> skuList = new ArrayList<>();
        ArrayList<String> subSkuList = new ArrayList<>();
        subSkuList.add("contacts_sync_monthly");
        subSkuList.add("contacts_sync_yearly_2");
        if (MyApp.billingService != null) {
            // Task id 53 sends the result to showPrices through onTaskFinished.
            runningTask = new SyncTask(53,
                    this, new BillingSkuDetailsTask(getActivity().getPackageName(), skuList, subSkuList));
            runningTask.execute();
        } else {
            showMessageDialog("", getActivity().getString(R.string.fail_connect_google_play));
            Handler handler = new Handler();
            handler.postDelayed(new AdapterRefreshRunnable(this), 100);
        }
    }

    /**
     * Opens the document view for this list with the site, an empty folder URL, mode 0 and this
     * fragment's page index.
     */
    final void openSiteDetails() {
        String siteUrl = site.url;
        Bundle args = new Bundle();
        args.putInt("view_page_index", this.pageIndex);
        args.putInt("mode", 0);
        args.putParcelable("Site", site);
        args.putString("SiteUrl", siteUrl);
        args.putParcelable("SPList", spList);
        args.putString("FolderUrl", "");

        startFragment(this, DocumentFragment.class.getName(), args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Purchase broadcasts are received only while this fragment is registered, between onStart and
        // onStop.
        IntentFilter iff = new IntentFilter("inapp_purchase_contacts");

        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseReceiver, iff);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver that onStart registered, keeping the registration bounded to
        // the started state.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseReceiver);
    }

    @Override
    public String getTitle() {
        if (syncedItem != null)
            return syncedItem.name;
        else
            return "";
    }

    @Override
    public String getSubtitle() {
        if (spList != null)
            return spList.title;
        else
            return "";
    }

    /**
     * Removes the device account first, then the stored rows for this site and list. It returns
     * true only when at least one stored row was deleted; the result of the account removal is not
     * checked.
     */
    public boolean unsyncContacts() {
        if (syncedItem != null) {
            String accountName = syncedItem.name;
            Account account = new Account(accountName, "com.evravex.spconnect.contacts");
            AccountManager.get(MyApp.getAppContext()).removeAccount(account, null, null);
            if (syncStore.deleteForList(site.id, spList.rootFolder) > 0)
                return true;

        }
        return false;
    }

    /**
     * Requests an expedited, forced sync for the item's account and passes the site, list and item
     * ids as sync extras. It does nothing when no item exists.
     */
    public void triggerSync() {
        if (syncedItem != null) {
            Bundle extras = new Bundle();
            extras.putInt("site_id", site.id);
            extras.putString("list_id", listId);
            extras.putInt("synced_contacts_item_id", syncedItem.rowId);
            extras.putBoolean("force", true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            String accountName = syncedItem.name;
            Account account = new Account(accountName, "com.evravex.spconnect.contacts");
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
            Toast.makeText(getActivity(), "Contacts sync triggered.", Toast.LENGTH_LONG).show();
            // Logs with syncedItemId, which onSyncItemCreated sets before it calls this method.
            AppLog.info(site.id, listId, 201, syncedItemId,
                    String.format("*** Manual sync triggered for contacts ***"));
        }
    }

    /**
     * Needs listView from onCreateView and syncedItem from onCreate, because the adapter reads
     * both as soon as it is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        settingsAdapter = new SettingsAdapter();
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(new MenuItemClickListener(this));
    }

    /**
     * Saved state takes priority over arguments for the item id, so a recreated fragment keeps an
     * item that was created after the screen first opened. The list, site and listId all come from
     * the "splist" argument.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();

        if (savedInstanceState != null)
            syncedItemId = savedInstanceState.getInt("synced_contacts_item_id", 0);
        else
            syncedItemId = args.getInt("synced_contacts_item_id", 0);

        spList = args.getParcelable("splist");
        site = spList.connection;
        listId = spList.rootFolder;

        syncStore = SyncedContactsStore.getInstance();
        syncedItem = syncStore.findById(syncedItemId);

        purchaseReceiver = new BillingResponseReceiver2(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("synced_contacts_item_id", syncedItemId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.synced_contacts_details, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.synced_calendar_fragment, menu);
    }

    /**
     * Only the item-creation task shows progress dialog 1; onTaskFinished dismisses dialog 1 after
     * either task.
     */
    @Override
    public void onTaskStarted(int taskId) {
        if (taskId == 52)
            createDialog(1, null, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                triggerSync();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskFinished(int taskId, Runnable task, Boolean canceled) {

        // The running task is cleared before the canceled check, so it is cleared on every path.
        runningTask = null;

        if (canceled)
            return;

        switch (taskId) {
            case 52:
                dismissFragment(1);
                // Each task id fixes the cast: 52 always wraps a ContactsSyncTask and 53 a
                // BillingSkuDetailsTask, as the SyncTask constructions in this class show.
                ContactsSyncTask syncTask = (ContactsSyncTask) task;
                onSyncItemCreated(syncTask);
                break;

            case 53:
                dismissFragment(1);
                BillingSkuDetailsTask detailsTask = (BillingSkuDetailsTask) task;
                showPrices(detailsTask);
                break;
        }
    }

    /**
     * Routes confirmations by request code. Codes 29 and 30 carry the setup dialog's values and
     * start task 52, 26 removes the sync, and 32 starts the price query.
     */
    @Override
    public void onConfirmed(Bundle bundle, int requestCode) {
        if (requestCode == 29 || requestCode == 30) {
            String title = bundle.getString("title");
            boolean twoWaySync = bundle.getBoolean("two_way_sync");
            int dayStartHour = bundle.getInt("day_start_hour");
            int dayEndHour = bundle.getInt("day_end_hour");
            int intervalDayMinutes = bundle.getInt("sync_interval_day_minutes");
            int intervalNightMinutes = bundle.getInt("sync_interval_night_minutes");

            // Day start and end hours are converted to minutes, so the defaults 9 and 17 become
            // 540 and 1020; the two interval values are passed unchanged.
            runningTask = new SyncTask(52,
                    this, new ContactsSyncTask(syncedItemId, site, listId, title, dayStartHour * 60, dayEndHour * 60, intervalDayMinutes, intervalNightMinutes, twoWaySync));
            runningTask.execute();
        } else if (requestCode == 26) {
            unsyncContacts();
            Toast.makeText(getActivity(), "Contacts deleted.", Toast.LENGTH_LONG).show();
            // This log line reads syncedItem.name, so it has to run before syncedItem is loaded
            // again below.
            AppLog.info(site.id, listId, 201, syncedItemId,
                    String.format("No longer syncing '%ss'", syncedItem.name));
            // Reloads the item after the delete so the field reflects what the store now holds
            // before the list refreshes.
            syncedItem = syncStore.findById(syncedItemId);
            new Handler().postDelayed(new SettingsListRefreshRunnable(this), 100);
        }
        else if (requestCode == 32) {
            queryProducts();
        }
    }

    public void showSyncSettingsDialog(int dialogId, String name, int startHour, int endHour, int intervalDay, int intervalNight, boolean twoWaySync) {
        // The update flag is true only for dialog id 29.
        boolean update = (dialogId == 29);

        ContactsSyncDialogFragment dlg = ContactsSyncDialogFragment.newInstance(update, site.id, spList.rootFolder, name, startHour, endHour, intervalDay, intervalNight, twoWaySync);
        dlg.show(getFragmentManager(), "dialog");
        // The dialog id is also set as the request code, so the dialog's result reaches
        // onConfirmed or onDeclined under that id.
        dlg.setTargetFragment(this, dialogId);
    }

    @Override
    public void onDeclined(Bundle bundle, int requestCode) {
        // Declining the setup, delete or subscription prompt posts a ListRefreshRunnable after 100
        // ms; request 30 is not handled here.
        if (requestCode == 29 || requestCode == 26 || requestCode == 32) {

            new Handler().postDelayed(new ListRefreshRunnable(this), 100);
        }
    }

    @Override
    public android.support.v4.app.DialogFragment createDialog(int id, Bundle args, int requestCode) {
        String tag = Integer.toString(id);

        // Any dialog already shown under this id is dismissed first, using the same id string as
        // its tag.
        dismissFragment(id);

        android.support.v4.app.DialogFragment fragment = null;

        // Only id 3, the confirmation for deleting contacts, is built here; every other id goes to
        // the base class.
        if (id == 3) {
            String title = getString(R.string.confirm_file_deletion);
            String msg = getString(R.string.confirm_contacts_delete);
            String posTitle = getString(R.string.yes);
            String negTitle = getString(R.string.cancel);
            fragment = ConfirmDialogFragment.newInstance(title, msg, negTitle, posTitle, args);
            fragment.show(getFragmentManager(), tag);
            fragment.setTargetFragment(this, requestCode);

        } else {
            fragment = super.createDialog(id, args, requestCode);
        }
        return fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                  int[] grantResults) {
        switch (requestCode) {
            // Continues setup only when every requested permission was granted; otherwise it posts
            // a list refresh. An empty grantResults array leaves allow true, so it counts as
            // granted.
            case 6: {
                boolean allow = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }

                if (allow) {
                    Handler handler = new Handler();
                    handler.postDelayed(new SubscriptionCheckRunnable(this), 100);
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new SyncListRefreshRunnable(this), 100);
                }

                break;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 28, the subscription purchase, is handled, and its result is processed in a
        // runnable posted after 100 ms.
        if (requestCode == 28) {
            Handler handler = new Handler();
            handler.postDelayed(new ActivityResultRunnable2(this, resultCode, intent), 100);
        }
    }

    /**
     * After a successful purchase it checks the contacts permissions again. Missing ones are
     * requested with code 6. If both are granted and no item exists, it opens the setup dialog
     * with the list title, hours 9 to 17, intervals 5 and 60, and two-way sync on. Any other
     * result posts a list refresh.
     */
    void onPurchaseResult(int resultCode, Intent intent) {
        // A missing RESPONSE_CODE defaults to 0, which counts as success when the result is
        // RESULT_OK.
        int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
        intent.getStringExtra("INAPP_PURCHASE_DATA");
        intent.getStringExtra("INAPP_DATA_SIGNATURE");

        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            ArrayList<String> permissions = new ArrayList<>();

            int result = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.READ_CONTACTS);

            if (result != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.READ_CONTACTS);
            }

            result = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.WRITE_CONTACTS);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.WRITE_CONTACTS);
            }

            if (permissions.size() > 0) {
                Log.v("ContactsSyncManagementFragment", "Requesting contacts permissions");
                requestPermissions(permissions.toArray(new String[permissions.size()]), 6);
            } else if (syncedItem == null)
                showSyncSettingsDialog(29, spList.title, 9, 17, 5, 60, true);
        } else
            new Handler().postDelayed(new ListAdapterRefreshRunnable(this), 100);
    }

    /**
     * Starts the purchase of the chosen subscription; false when the store's purchase screen did
     * not open. The store's answer comes back with request code 28.
     */
    final boolean purchaseSubscription(String sku, String type) {
        return Subscription.purchase(this, sku, type, 28);
    }

    /**
     * Builds a single-choice dialog with a monthly and a yearly option, with option 0 preselected.
     * A SKU missing from results leaves its price empty, so its label ends in " - ". OK passes the
     * choice to SubscriptionChoiceListener; Cancel goes to DialogDismissRefreshListener.
     */
    public Dialog buildSubscriptionDialog(Map<String, Subscription.ProductDetails> results) {
        String priceMonthly = "";
        String priceYearly = "";

        Subscription.ProductDetails details = results.get("contacts_sync_monthly");
        if (details != null)
            priceMonthly = details.getPrice();

        details = results.get("contacts_sync_yearly_2");
        if (details != null)
            priceYearly = details.getPrice();

        String title = getString(R.string.monthly) + " - " + priceMonthly;
        String title2 = getString(R.string.annually) + " - " + priceYearly;

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        CharSequence[] options = {title, title2};
        int selectedPos = 0;
        builder.setTitle(R.string.subscription_period);

        builder.setSingleChoiceItems(options, selectedPos, new NoOpClickListener2(this));
        builder.setPositiveButton(R.string.ok, new SubscriptionChoiceListener(this));
        builder.setNegativeButton(R.string.cancel, new DialogDismissRefreshListener(this));


        return builder.create();
    }

    private void showPrices(BillingSkuDetailsTask skuDetailsTask) {
        Map<String, Subscription.ProductDetails> results = skuDetailsTask.results;

        for (Map.Entry<String, Subscription.ProductDetails> entry : results.entrySet()) {
        }
        Dialog dialog = buildSubscriptionDialog(results);
        dialog.show();
    }

    /**
     * Only status 0 adopts the new item. Its id replaces syncedItemId, the item is reloaded, a
     * first sync is requested and the list grows to six rows. Any other status leaves the screen
     * unchanged.
     */
    private void onSyncItemCreated(ContactsSyncTask syncTask) {
        if (syncTask.status == 0) {
            syncedItemId = syncTask.localId;
            syncedItem = syncStore.findById(syncedItemId);
            triggerSync();
            settingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads columns by index, 1 for TimeMillis and 2 for LogString, following the SELECT order in
     * showSyncLog. Changing that order would break the binding.
     */
    private class LogCursorAdapter extends android.support.v4.widget.CursorAdapter {
        public LogCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            long timeMillis = c.getLong(1);
            String timeString;

            // If formatting fails, the entry is still shown, with an empty time.
            try {
                LocalDateTime localTime = new LocalDateTime(new Date(timeMillis));
                timeString = localTime.toString(DateTimeFormat.forPattern("MMM dd HH:mm:ss"));
            } catch (Exception e) {
                e.printStackTrace();
                timeString = "";
            }
            String logString = c.getString(2);
            TextView txtTime = (TextView) view.findViewById(R.id.txtTime);
            txtTime.setText(String.valueOf(timeString));
            TextView txtLog = (TextView) view.findViewById(R.id.txtLogEntry);
            txtLog.setText(logString);
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.log_entry, parent, false);
        }
    }
}
