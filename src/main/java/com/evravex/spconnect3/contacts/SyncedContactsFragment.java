/*
 * Shows, per configured SharePoint site, which contacts lists are synced to device accounts, and
 * offers the contacts-sync subscription when it is not owned. Sites are loaded one at a time: a
 * scan skips sites that cannot be loaded, recording an error for each, starts a DataLoader for the
 * next loadable site, and each finished load in onTaskFinished resumes the scan from the following
 * index until every site has a SiteResult. buildSyncAdapter then turns siteResults, indexed in the
 * same order as sites, into one list section per site. The purchase flow runs through a SKU query
 * task, a subscription choice dialog, the store's activity result and a contacts permission
 * request before the list is rebuilt.
 */
package com.evravex.spconnect3.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.BaseFragment2;
import com.evravex.spconnect3.BillingSkuDetailsTask;
import com.evravex.spconnect3.ConfirmDialogFragment;
import com.evravex.spconnect3.DataLoader;
import com.evravex.spconnect3.DataManager;
import com.evravex.spconnect3.SharePointDatabase;
import com.evravex.spconnect3.ListInfo;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;
import com.evravex.spconnect3.SearchResults;
import com.evravex.spconnect3.KeyedSectionedAdapter;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.SiteDatabase;
import com.evravex.spconnect3.Subscription;
import com.evravex.spconnect3.SyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Acts as the listener for its own background tasks, told apart by tag, and as the callback for
 * the confirmation dialogs it creates.
 */
public class SyncedContactsFragment extends BaseFragment2 implements SyncTask.TaskListener, ConfirmDialogFragment.ConfirmCallback {

    ListView listView;
    /**
     * Most recently started task; onTaskFinished clears it before acting on any result.
     */
    private SyncTask currentTask = null;
    private View contentView;
    /**
     * Site order fixes the indexes used by siteResults, by the DataLoader tag and by the section
     * keys in buildSyncAdapter.
     */
    private List<SiteConnection> sites;
    private boolean forceRefresh;
    /**
     * Result of the most recent successful site load; handleSiteResult reads the contacts lists
     * from it.
     */
    private SearchResults syncData;
    /**
     * Parallel to sites: slot i is filled either by the skip scan or by handleSiteResult once site
     * i has loaded.
     */
    private SiteResult[] siteResults;
    private BroadcastReceiver purchaseReceiver;

    /**
     * Created empty in onInitialize; buildSyncAdapter reads it when adding placeholder rows.
     */
    private Map<String, String> accountNames;
    /**
     * Only the first onContentCreated starts loading sites; later view recreations rebuild the
     * list from the siteResults already held.
     */
    private boolean firstLoad = true;
    KeyedSectionedAdapter syncAdapter = null;

    /**
     * Shows the newest 200 log rows of category 201, the same category deleteContactsAccount
     * writes to, in a dialog whose buttons email the log or dismiss it.
     */
    private void showSyncLog() {
        SharePointDatabase db = SharePointDatabase.getInstance();
        SQLiteDatabase writable = db.getWritableDatabase();

        int maxRows = 200;
        // The column order _id, TimeMillis, LogString matches the indexes 1 and 2 read in
        // SyncLogAdapter.bindView; CursorAdapter also needs the _id column.
        String query = String.format("SELECT _id, TimeMillis, LogString FROM Log WHERE Category=? ORDER BY _id DESC LIMIT %d", maxRows);
        Cursor cursor = writable.rawQuery(query,
                new String[] { String.valueOf(201) });
        SyncLogAdapter logAdapter = new SyncLogAdapter(this.getSupportActivity(), cursor, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        builder.setTitle(R.string.sync_log);
        LayoutInflater inflater = LayoutInflater.from(getSupportActivity());
        View view = inflater.inflate(R.layout.synced_calendar_log, null, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(logAdapter);
        builder.setView(view);
        builder.setPositiveButton(R.string.email_log, new SendSyncLogClickListener(this));
        // The cancel listener receives the adapter, so the dialog's cursor is reachable when the
        // dialog is dismissed.
        ClearCursorClickListener clearCursor = new ClearCursorClickListener(this, logAdapter);
        builder.setNegativeButton(R.string.cancel, clearCursor);
        builder.show();
    }

    /**
     * Asks the billing service for the two subscription SKUs under task tag 53; the result goes to
     * onTaskFinished, which opens the subscription dialog.
     */
    final void queryInAppSkus() {
        // No in-app product ids are queried, so this list stays empty.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> subs = new ArrayList<String>();
        subs.add("contacts_sync_monthly");
        subs.add("contacts_sync_yearly_2");

        if (MyApp.billingService != null) {
            currentTask = new SyncTask(53,
                    this,
                    new BillingSkuDetailsTask(getSupportActivity().getPackageName(),
                            skus,
                            subs));
            currentTask.execute();
        } else {
            showMessageDialog("", getSupportActivity().getString(R.string.fail_connect_google_play));
        }
    }

    /**
     * Refresh path: re-reads the site list, replaces siteResults with a fresh array and clears
     * each site's table through DataManager, then runs the same skip scan and sequential load as
     * onContentCreated.
     */
    private void loadSiteLists() {
        DataManager dataManager = DataManager.getInstance();
        SiteDatabase sitesDb = SiteDatabase.getInstance();

        sites = sitesDb.getSites(-1);
        int siteCount = sites.size();
        siteResults = new SiteResult[siteCount];
        for (SiteConnection site : sites) {
            dataManager.clearSiteTable(site.id);
        }

        // Skip scan: sites with auth mode 4 or an empty password get an error result and are
        // passed over. The loop stops at the first site that can be loaded. For example, with
        // three sites where site 0 uses mode 4, site 1 has no password and site 2 is complete,
        // slots 0 and 1 get errors and the loop breaks with i = 2.
        int i;
        for (i = 0; i < sites.size(); i++) {
            SiteConnection siteConnection = sites.get(i);
            if (siteConnection.authMode == 4) {
                siteResults[i] = new SiteResult("Office 365 Web authentication is not supported.");
            } else if (StringUtils.isEmpty(siteConnection.password)) {
                siteResults[i] = new SiteResult("Site password is required.");
            } else {
                break;
            }
        }

        // i equals sites.size() only when no site can be loaded, so the list is built at once;
        // otherwise site i is loaded and its index rides along as the DataLoader tag.
        if (i < sites.size()) {
            SiteConnection siteConnection = sites.get(i);
            currentTask = new SyncTask(18,
                    this,
                    new DataLoader(siteConnection,
                            siteConnection.url,
                            forceRefresh,
                            2,
                            new Integer(i))
            );
            currentTask.execute();
        } else {
            buildSyncAdapter();
        }
    }

    /**
     * Builds the sectioned list from siteResults, so every slot must be filled before it runs. It
     * returns early when the fragment has no activity.
     */
    final void buildSyncAdapter() {
        FragmentActivity fragmentActivity = getSupportActivity();
        if (fragmentActivity == null) {
            return;
        }

        // The three row adapters used here report view types 1, 2 and 3.
        syncAdapter = new KeyedSectionedAdapter(fragmentActivity, 3);

        // Without the subscription, a single purchase row is placed first, under the key "-1",
        // which no site index can clash with.
        if (!MyApp.hasContactsSync()) {
            PurchaseAdapter purchaseAdapter = new PurchaseAdapter();
            syncAdapter.addSection(String.valueOf(-1), "Contacts Sync", purchaseAdapter);
        }

        for (int i = 0; i < siteResults.length; i++) {
            SiteResult siteResult = siteResults[i];
            // An error is checked before contacts because error results carry a null contacts
            // list.
            if (!StringUtils.isEmpty(siteResult.error)) {
                ErrorAdapter errorAdapter = new ErrorAdapter(siteResult.error);
                syncAdapter.addSection(String.valueOf(i), sites.get(i).title, errorAdapter);
            } else if (siteResult.contacts.size() == 0) {
                ErrorAdapter errorAdapter = new ErrorAdapter("Check that you can successfully login to the site and it contains at least one contacts list.");
                syncAdapter.addSection(String.valueOf(i), sites.get(i).title, errorAdapter);
            } else {
                SyncedContactsStore syncedContactsStore = SyncedContactsStore.getInstance();
                List<SyncedContactEntry> entries = new ArrayList<SyncedContactEntry>();

                // Each contacts list contributes one entry per stored synced row. For example, a
                // list with two stored rows adds two entries, and a list with none adds one
                // placeholder with row id 0, so every list shows up at least once.
                for (ListInfo listInfo : siteResult.contacts) {
                    List<SyncedContactsStore.SyncedContact> rows = syncedContactsStore
                            .getContactsForList(sites.get(i).id, listInfo.rootFolder);
                    int count = 0;

                    for (SyncedContactsStore.SyncedContact row : rows) {
                        entries.add(new SyncedContactEntry(row.rowId, listInfo));
                        count++;
                    }

                    // Each account-name entry whose value is the same object as the list's root
                    // folder adds a placeholder entry and counts as a row.
                    for (Map.Entry<String, String> accountEntry : accountNames.entrySet()) {
                        String accountId = accountEntry.getKey();
                        String accountName = accountEntry.getValue();
                        if (accountName == listInfo.rootFolder) {
                            entries.add(new SyncedContactEntry(0, listInfo));
                            count++;
                        }
                    }

                    if (count == 0) {
                        entries.add(new SyncedContactEntry(0, listInfo));
                    }
                }

                SyncedContactsAdapter syncedalendarsAdapter
                        = new SyncedContactsAdapter(
                        this.getSupportActivity(),
                        R.layout.synced_calendar_row,
                        entries,
                        i);
                syncAdapter.addSection(String.valueOf(i), sites.get(i).title, syncedalendarsAdapter);
            }
        }

        // Replacing the adapter shows the rebuilt sections and drops the previous ones.
        listView.setAdapter(syncAdapter);
    }

    /**
     * Listens for the local "inapp_purchase_contacts" broadcast only while the fragment is
     * started; purchaseReceiver must already exist, and onInitialize creates it.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter("inapp_purchase_contacts");
        LocalBroadcastManager
                .getInstance(getSupportActivity())
                .registerReceiver(purchaseReceiver, filter);
    }

    /**
     * Unregisters the same receiver instance that onStart registered, keeping the registration
     * paired with the started state.
     */
    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager
                .getInstance(getSupportActivity())
                .unregisterReceiver(purchaseReceiver);
    }

    /**
     * Removes every device account of the contacts-sync type and then deletes all stored
     * synced-contact rows. removeAccount is given no callback, so its outcome is not checked.
     */
    public void resetSync() {
        Context appContext = MyApp.getAppContext();

        AccountManager accountManager = AccountManager
                .get(appContext);
        Account[] accounts = accountManager
                .getAccountsByType("com.evravex.spconnect.contacts");

        for (Account account : accounts) {
            accountManager.removeAccount(
                    account, null, null);
        }

        SyncedContactsStore.getInstance().deleteAll();
    }

    /**
     * Needs contentView from onCreateView and sites and siteResults from onInitialize. On the
     * first call it shows progress and starts the sequential site load; on later calls it rebuilds
     * the list directly.
     */
    @Override
    public void onContentCreated(Bundle savedInstanceState) {
        super.onContentCreated(savedInstanceState);

        this.listView = (ListView) contentView.findViewById(android.R.id.list);
        TextView emptyView = (TextView) contentView.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);

        ContactsItemClickListener itemClick = new ContactsItemClickListener(this);
        listView.setOnItemClickListener(itemClick);
        setHasOptionsMenu(true);

        if (firstLoad) {
            firstLoad = false;

            // Same skip scan as in loadSiteLists, starting from site 0.
            int i;
            for (i = 0; i < sites.size(); i++) {
                SiteConnection siteConnection = sites.get(i);
                if (siteConnection.authMode == 4) {
                    siteResults[i] = new SiteResult("Office 365 Web authentication is not supported.");
                } else if (StringUtils.isEmpty(siteConnection.password)) {
                    siteResults[i] = new SiteResult("Site password is required.");
                } else {
                    break;
                }
            }

            if (i < sites.size()) {
                SiteConnection siteConnection = sites.get(i);

                setProgressVisible(true);
                currentTask = new SyncTask(18,
                        this,
                        new DataLoader(siteConnection,
                                siteConnection.url,
                                forceRefresh,
                                2,
                                new Integer(i))
                );
                currentTask.execute();
            } else {
                buildSyncAdapter();
            }
        } else {
            buildSyncAdapter();
        }
    }

    /**
     * Prepares state before any view exists: it reads every site, removes each site's cached
     * client through MyApp, sizes siteResults to the site count and creates the purchase receiver
     * that onStart registers.
     */
    @Override
    public void onInitialize(Bundle extras) {
        super.onInitialize(extras);

        forceRefresh = false;

        this.sites = SiteDatabase.getInstance().getSites(-1);

        accountNames = new HashMap<String, String>();
        for (SiteConnection siteConnection : this.sites) {
            MyApp.removeClient(siteConnection);
        }

        siteResults = new SiteResult[this.sites.size()];

        purchaseReceiver = new BillingResponseReceiver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.synced_calendars_fragment, container, false);
        return contentView;
    }

    /* (non-Javadoc)
     * @see com.evravex.spconnect3.SyncTask.TaskListener#onTaskFinished(int, java.lang.Runnable, java.lang.Boolean)
     */
    @Override
    public void onTaskFinished(int tag, Runnable result, Boolean canceled) {
        currentTask = null;

        if (!canceled) {
            switch (tag) {
                case 18:
                    DataLoader dataLoader = (DataLoader) result;
                    handleSiteResult(dataLoader, false);
                    break;

                case 53:
                    dismissFragment(1);
                    BillingSkuDetailsTask skuTask = (BillingSkuDetailsTask) result;
                    showPurchaseDialog(skuTask);
                    break;

                case 50:
                    dismissFragment(1);
                    break;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.evravex.spconnect3.SyncTask.TaskListener#onTaskStarted(int)
     */
    @Override
    public void onTaskStarted(int tag) {
        Bundle args = new Bundle();
        if (tag == 18 ||
                tag == 53 ||
                tag == 49 ||
                tag == 50) {
            createDialog(1, args, 0);
        }
    }

    /**
     * Stores the outcome for the site index carried in the loader's tag, then resumes the skip
     * scan at the next index. Status 1 keeps only lists with template id 105 as contacts lists,
     * and status 2 records the error-retrieving message. With three sites and a finished load of
     * site 2, the scan starts at 3, finds no site and builds the list.
     */
    private void handleSiteResult(DataLoader dataLoader, boolean canceled) {
        Integer siteIndex = (Integer) dataLoader.tag;
        int responseCode = dataLoader.status;

        if (responseCode == 1) {
            syncData = dataLoader.result;
            if (syncData != null && syncData.primaryItems != null) {
                List<ListInfo> contacts = new ArrayList<ListInfo>();
                for (ListInfo listInfo : this.syncData.primaryItems) {
                    if (listInfo.templateId == 105) {
                        contacts.add(listInfo);
                    }
                }

                siteResults[siteIndex.intValue()] = new SiteResult(contacts);
            }
        } else if (responseCode == 2) {
            // A detached fragment cannot read resources, so the chain stops here without loading
            // the remaining sites.
            if (this.getSupportActivity() == null) {
                return;
            }

            String message = getResourceString(R.string.error_retrieving_site_contents);
            siteResults[siteIndex.intValue()] = new SiteResult(message);
        }

        int i;

        for (i = siteIndex.intValue() + 1; i < sites.size(); i++) {
            SiteConnection siteConnection = sites.get(i);
            if (siteConnection.authMode == 4) {
                siteResults[i] = new SiteResult("Office 365 Web authentication is not supported.");
            } else if (StringUtils.isEmpty(siteConnection.password)) {
                siteResults[i] = new SiteResult("Site password is required.");
            } else {
                break;
            }
        }

        if (i < sites.size()) {
            SiteConnection siteConnection = sites.get(i);
            currentTask = new SyncTask(18,
                    this,
                    new DataLoader(siteConnection,
                            siteConnection.url,
                            forceRefresh,
                            2,
                            new Integer(i))
            );
            currentTask.execute();
        } else {
            // Loading is finished, so the progress dialog opened for each tag-18 task is closed
            // before the list is shown.
            dismissFragment(1);
            buildSyncAdapter();
        }
    }
    /* (non-Javadoc)
     * @see com.evravex.spconnect3.BaseFragment2#onMenuItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Reloads every site from scratch, clearing their tables first.
            case R.id.refresh:
                loadSiteLists();
                return true;

            case R.id.show_log:
                showSyncLog();
                return true;

            default:
                return super.onMenuItemSelected(item);
        }
    }

    /* (non-Javadoc)
     * @see com.evravex.spconnect3.ConfirmDialogFragment.ConfirmCallback#onConfirmed(android.os.Bundle, int)
     */
    @Override
    public void onConfirmed(Bundle arguments, int tag) {
        if (tag == 31) {
            new Handler().postDelayed(new ContactsRefreshRunnable(this), 100);
        } else if (tag == 26) {
            SyncedContactsStore.SyncedContact result = arguments.getParcelable("synced_contacts_details");
            if (deleteContactsAccount(result)) {
                new Handler().postDelayed(new ContactsTaskRunnable(this), 100);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.evravex.spconnect3.ConfirmDialogFragment.ConfirmCallback#onDeclined(android.os.Bundle, int)
     */
    @Override
    public void onDeclined(Bundle arguments, int tag) {
    }

    /* (non-Javadoc)
     * @see com.evravex.spconnect3.BaseFragment2#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.synced_contacts_fragment, menu);
    }

    /* (non-Javadoc)
     * @see com.evravex.spconnect3.BaseFragment2#createDialog(int, android.os.Bundle, int)
     */
    @Override
    public DialogFragment createDialog(int fragmentId, Bundle args, int taskId) {
        DialogFragment dialog = null;
        String tag = Integer.toString(fragmentId);
        dismissFragment(fragmentId);

        if (fragmentId == 36) {
            String cancel = getResourceString(R.string.cancel);
            String ok = getResourceString(R.string.yes);
            String title = "Confirm Reset";
            String confirmMessage = "All synced contacts from SharePoint will be deleted from your device. Are you sure you want to reset?";
            dialog = ConfirmDialogFragment.newInstance(title, confirmMessage, cancel, ok, args);
            dialog.show(fragmentManager(), tag);
            // taskId becomes the target request code, so the confirmation can report which action
            // it belongs to.
            dialog.setTargetFragment(this, taskId);
        } else if (fragmentId == 3) {
            String title = getResourceString(R.string.confirm_file_deletion);
            String cancel = getResourceString(R.string.cancel);
            String ok = getResourceString(R.string.yes);
            String confirmMessage = "SharePoint contacts list has been deleted. Do you want to delete the corresponding contacts on your device?";
            dialog = ConfirmDialogFragment.newInstance(title, confirmMessage, cancel, ok, args);
            dialog.show(fragmentManager(), tag);
            dialog.setTargetFragment(this, taskId);
        } else {
            dialog = super.createDialog(fragmentId, args, taskId);
        }

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 28:
                new Handler().postDelayed(new ActivityResultRunnable(this, resultCode, data), 100);
                break;
        }
    }

    /**
     * A purchase counts as successful only when the activity returned RESULT_OK and RESPONSE_CODE
     * is 0. A missing RESPONSE_CODE extra reads as 0.
     */
    void handlePurchaseResult(int resultCode, Intent data) {
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (resultCode == android.app.Activity.RESULT_OK &&
                responseCode == 0) {
            try {
                // Collects only the contacts permissions not yet granted. For example, with READ
                // granted and WRITE denied, only WRITE_CONTACTS is requested under code 6, and
                // onRequestPermissionsResult continues from there. When nothing is missing, the
                // list is rebuilt at once.
                ArrayList<String> permissions = new ArrayList<String>();
                int permissionCheck = ContextCompat.checkSelfPermission(getSupportActivity(), Manifest.permission.READ_CONTACTS);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_CONTACTS);
                }

                permissionCheck = ContextCompat.checkSelfPermission(getSupportActivity(), Manifest.permission.WRITE_CONTACTS);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_CONTACTS);
                }

                if (permissions.size() > 0) {
                    requestPermissions(permissions.toArray(new String[permissions.size()]), 6);
                } else {
                    buildSyncAdapter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showMessageDialog("Purchase Error", "Error while making in-app purchase.");
        }
    }

    /**
     * Starts the purchase of the chosen subscription; the store's answer comes back with request
     * code 28.
     */
    final boolean purchaseSubscription(String sku, String type) {
        return Subscription.purchase(this, sku, type, 28);
    }

    /**
     * Builds, but does not show, a two-choice dialog with the monthly and yearly prices. A SKU
     * missing from the map leaves its price empty, giving for example "Monthly - ". The monthly
     * choice at index 0 is preselected, and the OK listener acts on the choice.
     */
    public Dialog buildSubscriptionDialog(Map<String, Subscription.ProductDetails> subDetails) {
        String monthStr = "";
        String yearStr = "";

        Subscription.ProductDetails monthlyDetails = subDetails.get("contacts_sync_monthly");
        if (monthlyDetails != null) {
            monthStr = monthlyDetails.getPrice();
        }

        Subscription.ProductDetails yearlyDetails = subDetails.get("contacts_sync_yearly_2");
        if (yearlyDetails != null) {
            yearStr = yearlyDetails.getPrice();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
        CharSequence[] items = new CharSequence[2];
        items[0] = "Monthly - " + monthStr;
        items[1] = "Annually - " + yearStr;
        builder
                .setTitle(R.string.subscription_period)

                .setSingleChoiceItems(items,
                        0,
                        new NoOpDialogClickListener(this))
                .setPositiveButton(R.string.ok,
                        new SubscriptionChoiceClickListener(this))
                .setNegativeButton(R.string.cancel,
                        new NoOpClickListener(this));
        AlertDialog d = builder.create();
        return d;
    }

    /**
     * skuTask.results is the SKU-to-details map produced by the tag 53 task.
     */
    private void showPurchaseDialog(BillingSkuDetailsTask skuTask) {
        Dialog purchaseDialog = buildSubscriptionDialog(skuTask.results);
        purchaseDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 6:
                boolean all = true;
                for (int i = 0; i < grantResults.length; i++) {
                    int grant = grantResults[i];
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        all = false;
                        break;
                    }
                }

                if (all) {
                    new Handler().postDelayed(new RefreshRunnable(this), 100);
                } else {
                    new Handler().postDelayed(new NotifyDataSetChangedRunnable(this), 100);
                }
                break;
        }
    }

    /**
     * Removes the device account named by details.name and deletes the stored rows for its site
     * and list. It returns true only when at least one row was deleted, and in that case it also
     * writes a category 201 log line and shows a toast. The account removal is requested even when
     * no rows match, and any exception yields false.
     */
    public boolean deleteContactsAccount(SyncedContactsStore.SyncedContact details) {
        boolean success = false;
        SyncedContactsStore syncedContactsStore = SyncedContactsStore.getInstance();

        try {
            String accountName = details.name;
            Account account = new Account(accountName, "com.evravex.spconnect.contacts");

            AccountManager.get(MyApp.getAppContext()).removeAccount(account, null, null);

            int rowsDeleted = syncedContactsStore.deleteForList(details.siteId, details.listId);
            if (rowsDeleted > 0) {
                AppLog.info(201, String.format("No longer syncing to contacts: %s", accountName));
                Toast.makeText(getSupportActivity(), "Contacts deleted.", Toast.LENGTH_LONG).show();
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Outcome for one site: exactly one of error or contacts is set, depending on the constructor
     * used.
     */
    private static class SiteResult {
        public String error;
        public List<ListInfo> contacts;

        public SiteResult(String error) {
            this.error = error;
            this.contacts = null;
        }

        public SiteResult(List<ListInfo> contacts) {
            this.error = null;
            this.contacts = contacts;
        }
    }

    /**
     * position holds a SyncedContactsStore row id, used by SyncedContactsAdapter.findById, or 0
     * for a placeholder; contact is the list the row belongs to.
     */
    public static class SyncedContactEntry {
        public int position;
        public ListInfo contact;

        public SyncedContactEntry(int position, ListInfo contact) {
            this.position = position;
            this.contact = contact;
        }
    }

    /**
     * Binds rows of the showSyncLog query to log_entry views, reading TimeMillis from column 1 and
     * the log text from column 2.
     */
    class SyncLogAdapter extends CursorAdapter {
        public SyncLogAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String timestamp = null;

            long timeMillis = cursor.getLong(1);
            try {
                // A timestamp that fails to convert or format is shown as an empty string rather
                // than dropping the row.
                LocalDateTime lt = new LocalDateTime(new Date(timeMillis));
                timestamp = lt.toString(DateTimeFormat.forPattern("MMM dd HH:mm:ss"));
            } catch (Exception e) {
                e.printStackTrace();
                timestamp = "";
            }

            String logString = cursor.getString(2);

            TextView txtTime = (TextView)view.findViewById(R.id.txtTime);
            txtTime.setText(String.valueOf(timestamp));
            TextView txtLogEntry = (TextView)view.findViewById(R.id.txtLogEntry);
            txtLogEntry.setText(logString);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.log_entry, parent, false);
            return v;
        }

    }

    /**
     * One row per SyncedContactEntry of a single site. The row's sync state is read from
     * SyncedContactsStore and the contacts provider each time it is drawn.
     */
    private class SyncedContactsAdapter extends ArrayAdapter<SyncedContactEntry> {
        private int syncState;

        public SyncedContactsAdapter(Context context, int rowId, List<SyncedContactEntry> data, int syncState) {
            super(context, rowId, data);
            this.syncState = syncState;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled views are reused, so every branch below must set both the icon visibility
            // and the description.
            if (view == null) {
                LayoutInflater inflater = getSupportActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.synced_contacts_row, parent, false);
            }

            SyncedContactEntry entry = (SyncedContactEntry)getItem(position);
            ListInfo itemData = entry.contact;
            SiteConnection connection = itemData.connection;

            SyncedContactsStore syncedContactsStore = SyncedContactsStore.getInstance();
            SyncedContactsStore.SyncedContact syncDetails = syncedContactsStore.findById(entry.position);

            TextView txtTitle = (TextView)view.findViewById(R.id.text1);
            TextView txtDescription = (TextView)view.findViewById(R.id.text2);
            txtTitle.setText(itemData.title);

            View imageView = view.findViewById(R.id.layoutSync);
            // A list marked local is reported as deleted on the server, whatever its stored sync
            // details.
            if (itemData.isLocal) {
                imageView.setVisibility(android.view.View.VISIBLE);
                imageView.setBackgroundResource(R.drawable.ic_sync_problem_red_900_24dp);
                txtDescription.setText("This contacts list has been deleted on the server.");
            } else if (syncDetails != null) {
                Account account = new Account(syncDetails.name, "com.evravex.spconnect.contacts");

                imageView.setVisibility(android.view.View.VISIBLE);
                // A failed last sync shows the problem icon. Otherwise the icon shows whether
                // automatic sync is on for this account under the contacts authority.
                if (syncDetails.lastSyncFailed == 0) {
                    if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
                        imageView.setBackgroundResource(R.drawable.ic_sync_green_700_24dp);
                    } else {
                        imageView.setBackgroundResource(R.drawable.ic_sync_disabled_grey_500_24dp);
                    }
                } else {
                    imageView.setBackgroundResource(R.drawable.ic_sync_problem_red_900_24dp);
                }

                // The description with the time and the raw contact count from ContactRecord
                // appears only after a recorded sync; a lastSyncTime of 0 leaves the text as it
                // was.
                if (syncDetails.lastSyncTime > 0) {
                    Context appContext = MyApp.getAppContext();
                    ContentResolver resolver = appContext.getContentResolver();
                    int rawCount = ContactRecord.countRawContacts(resolver, account);
                    LocalDateTime lt = new LocalDateTime(syncDetails.lastSyncTime);
                    String timestamp = lt.toString(DateTimeFormat.mediumDateTime());
                    txtDescription.setText(String.format("Last synced on %s (%d contacts)", timestamp, rawCount));
                }
            } else {
                // Clears the icon and text so a recycled view does not keep another list's state.
                imageView.setVisibility(android.view.View.INVISIBLE);
                txtDescription.setText("");
            }


            // The row view carries the site connection as its tag.
            view.setTag(connection);

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }

    /**
     * Single row, placed in buildSyncAdapter's "-1" section, inviting the user to subscribe. It
     * has no backing item, so getItem returns null.
     */
    private class PurchaseAdapter extends BaseAdapter {
        public PurchaseAdapter() {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = getSupportActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.inapp_purchase_row, parent, false);
            }

            android.widget.ImageView imageView = (android.widget.ImageView)view.findViewById(R.id.imgDocType);
            imageView.setImageResource(R.drawable.ic_android_green_a700_36dp);
            TextView txtTitle = (TextView)view.findViewById(R.id.txtDescription);
            txtTitle.setText("Subscribe to Contacts Sync. Try for 30 days free.");

            return view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType (int position) {
            return 2;
        }
    }

    /**
     * Single row showing one site's error message, used for skipped sites, failed loads and sites
     * without contacts lists.
     */
    private class ErrorAdapter extends BaseAdapter {
        private String message;

        public ErrorAdapter(String message) {
            this.message = message;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = getSupportActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.generic_list_item, parent, false);
            }

            android.widget.ImageView imageView = (android.widget.ImageView)view.findViewById(R.id.imgDocType);
            imageView.setImageResource(R.drawable.ic_error_outline_red_900_36dp);
            TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
            txtTitle.setText(message);

            return view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType (int position) {
            return 3;
        }
    }
}
