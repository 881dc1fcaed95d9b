/*
 * Builds a sectioned list with one section per stored site, fed by the siteResults array, whose
 * slot for each index holds either an error text or that site's event lists. Sites whose auth mode
 * is 4 or whose password is empty get an error entry without any network call. The first remaining
 * site is loaded by task 18, and applySiteResult records the outcome and scans on from the next
 * index, so sites are visited in order and showCalendarList runs once no loadable site is left.
 * The purchase path fetches subscription prices as task 53, shows a period picker, receives the
 * store's reply under request code 27 and then asks for calendar permissions with request code 7.
 * onConfirmed with response 26 removes a device calendar and its stored record.
 */
package com.evravex.spconnect3.calendar;

import android.Manifest;
import android.accounts.Account;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.evravex.spconnect3.DocumentUtils;
import com.evravex.spconnect3.ListInfo;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;
import com.evravex.spconnect3.SearchResults;
import com.evravex.spconnect3.KeyedSectionedAdapter;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.SiteDatabase;
import com.evravex.spconnect3.Subscription;
import com.evravex.spconnect3.SyncTask;
import com.evravex.spconnect3.calendar.SyncedCalendarStore.SyncedCalendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Lists SharePoint calendars per site in sections and runs the sync subscription purchase flow.
 * Sites load one at a time; each finished load starts the next via onTaskFinished.
 */
public class SyncedCalendarsFragment extends BaseFragment2 implements SyncTask.TaskListener, ConfirmDialogFragment.ConfirmCallback {

    /**
     * Inflated in onCreateView and read in onActivityCreated to find the list and its empty view,
     * so onCreateView must run first.
     */
    private View rootView;
    /**
     * The task started last; onTaskFinished clears it before looking at the result.
     */
    private SyncTask currentTask = null;
    /**
     * Created in onCreate, registered for the inapp_purchase_calendar broadcast in onResume and
     * unregistered in onPause, so it only hears broadcasts while the fragment is resumed.
     */
    private BroadcastReceiver purchaseReceiver;
    /**
     * True until the first onActivityCreated, which starts loading sites; later calls only rebuild
     * the list from the siteResults already held.
     */
    private boolean firstLoad = true;
    ListView listView;
    /**
     * Replaced by a new adapter on every showCalendarList call.
     */
    KeyedSectionedAdapter calendarAdapter = null;
    /**
     * Passed to every DataLoader this class creates.
     */
    private boolean forceRefresh;
    /**
     * Maps a list title plus "(1)" to that list's root folder; in showCalendarList each entry adds
     * one row to every list whose root folder matches.
     */
    private Map<String,String> hiddenCalendars;
    private List<SiteConnection> sites;
    /**
     * Parallel to sites: slot i holds the outcome for sites.get(i). It is reallocated whenever
     * sites is reloaded so the two sizes always match.
     */
    private SiteResult[] siteResults;
    /**
     * Holds only the latest successful loader result and is overwritten by each site that loads.
     */
    private SearchResults siteContents;

    /**
     * Either error is set and calendars is null, or the reverse; showCalendarList tests error
     * first, so calendars is read only when error is null or empty.
     */
    private static class SiteResult {
        public SiteResult(String error) {
            this.error = error;
            this.calendars = null;
        }

        public SiteResult(List<ListInfo> calendars) {
            this.error = null;
            this.calendars = calendars;
        }

        public List<ListInfo> calendars;
        public String error;
    }

    /**
     * calendarId is the store id looked up with SyncedCalendarStore.getById when the row is drawn;
     * showCalendarList passes 0 for a list row built without a stored calendar.
     */
    public static class CalendarRow {
        public ListInfo entry;
        public int calendarId;
        public CalendarRow(int calendarId, ListInfo entry) {
            this.calendarId = calendarId;
            this.entry = entry;
        }
    }

    /**
     * One-row section body showing a red error icon next to the given message; getItem returns
     * null for that row.
     */
    private class ErrorRowAdapter extends BaseAdapter {
        private String message;

        public ErrorRowAdapter(String msg) {
            this.message = msg;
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
        public int getItemViewType(int position) {
            // View types 1 to 3 match the three row layouts, and the KeyedSectionedAdapter is built
            // with 3 types. A new row kind needs a distinct number and a larger count there.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);

            ImageView imgDocType = (ImageView)convertView.findViewById(R.id.imgDocType);
            imgDocType.setImageResource(R.drawable.ic_error_outline_red_900_36dp);

            TextView txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
            txtTitle.setText(message);

            return convertView;
        }
    }

    /**
     * Single fixed row, view type 2, inviting the user to subscribe; showCalendarList adds it as
     * the first section when MyApp.hasCalendarSync() is false.
     */
    private class PurchasePromptAdapter extends BaseAdapter {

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
        public int getItemViewType(int position) {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.inapp_purchase_row, parent, false);

            ImageView imgDocType = (ImageView)convertView.findViewById(R.id.imgDocType);
            imgDocType.setImageResource(R.drawable.ic_android_green_a700_36dp);

            TextView txtDescription = (TextView)convertView.findViewById(R.id.txtDescription);
            txtDescription.setText("Subscribe to Calendar Sync. Try for 30 days free.");

            return convertView;
        }

    }

    /**
     * View type 1 rows for one site's calendars; siteIndex holds the siteResults slot the rows
     * were built from.
     */
    private class CalendarRowAdapter extends ArrayAdapter<CalendarRow> {
        public int siteIndex;

        public CalendarRowAdapter(Context context, int textViewResourceId, List<CalendarRow> objects, int index) {
            super(context, textViewResourceId, objects);

            this.siteIndex = index;

        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.synced_calendar_row, parent, false);

            CalendarRow row = getItem(position);

            ListInfo it = row.entry;
            SiteConnection siteConnection = it.connection;

            // onContextItemSelected reads this ListInfo tag back from the long-pressed view.
            convertView.setTag(it);

            SyncedCalendarStore calendarStore = SyncedCalendarStore.getInstance();
            // Looked up each time the row is bound, so the icon and text follow the store's
            // current state.
            SyncedCalendar calendar = calendarStore.getById(row.calendarId);

            TextView txtCalTitle = (TextView)convertView.findViewById(R.id.text1);
            TextView txtLastSync = (TextView)convertView.findViewById(R.id.text2);

            txtCalTitle.setText(it.title);

            View vFileType = convertView.findViewById(R.id.layoutCalendar);
            vFileType.setBackgroundResource(DocumentUtils.getLargeListIconResource(it.templateId));

            View layout = convertView.findViewById(R.id.layoutSync);
            // Checked in order: a list flagged isLocal shows the problem icon even if a stored
            // calendar exists, then a stored calendar shows its sync state, and otherwise the icon
            // is hidden.
            if(it.isLocal) {
                layout.setVisibility(View.VISIBLE);
                layout.setBackgroundResource(R.drawable.ic_sync_problem_red_900_24dp);

                txtLastSync.setText("This calendar has been deleted on the server.");
            }
            else if(calendar != null) {
                // Automatic sync is queried for the account named after the stored calendar with
                // the app's calendar account type, the same pair removeCalendar uses.
                Account acct = new Account(calendar.name, "com.evravex.spconnect.calendar");
                layout.setVisibility(View.VISIBLE);
                // Only a lastSyncFailed of 0 consults the automatic-sync setting; any other value
                // shows the problem icon.
                if(calendar.lastSyncFailed == 0) {
                    boolean isSync = ContentResolver.getSyncAutomatically(acct, CalendarContract.AUTHORITY);
                    if (isSync)
                        layout.setBackgroundResource(R.drawable.ic_sync_green_700_24dp);
                    else
                        layout.setBackgroundResource(R.drawable.ic_sync_disabled_grey_500_24dp);
                }
                else
                    layout.setBackgroundResource(R.drawable.ic_sync_problem_red_900_24dp);

                long lastSyncTime = calendar.lastSyncTime;
                // Only positive times are shown; they are read as epoch milliseconds and formatted
                // in the device's default zone with the medium date-time style.
                if(lastSyncTime > 0) {
                    LocalDateTime ldt = new LocalDateTime(lastSyncTime);
                    String sLastSync = ldt.toString(DateTimeFormat.mediumDateTime());

                    txtLastSync.setText(String.format("Last synced on %s.", sLastSync));
                }
            }

            else {
                // INVISIBLE, unlike GONE, keeps the icon's space in the row layout.
                layout.setVisibility(View.INVISIBLE);
                txtLastSync.setText("");
            }

            return convertView;
        }
    }

    /**
     * Binds rows from the query in showSyncLog: column 1 is TimeMillis and column 2 is LogString,
     * so the select list's column order must stay as written.
     */
    private class LogAdapter extends CursorAdapter {
        public LogAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long ts = cursor.getLong(1);
            String sTs = "";
            // If the conversion or formatting throws, the time cell stays empty and the entry text
            // is still shown.
            try {
                org.joda.time.LocalDateTime ldt = new org.joda.time.LocalDateTime(new Date(ts));
                // Month abbreviation, day and 24-hour time with seconds, in local time and with no
                // year.
                sTs = ldt.toString(DateTimeFormat.forPattern("MMM dd HH:mm:ss"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            String logEntry = cursor.getString(2);

            TextView txtTime = (TextView)view.findViewById(R.id.txtTime);
            txtTime.setText(String.valueOf(sTs));

            TextView txtLogEntry = (TextView)view.findViewById(R.id.txtLogEntry);
            txtLogEntry.setText(logEntry);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.log_entry, parent, false);
        }
    }

    /**
     * Shows a dialog listing the stored log rows of category 200, newest first by _id, with
     * buttons to email the log or close the dialog.
     */
    private void showSyncLog() {
        SharePointDatabase db = SharePointDatabase.getInstance();
        SQLiteDatabase dbHelper = db.getWritableDatabase();

        // 200 serves both as the log category and as the row limit
        String query = String.format("SELECT _id, TimeMillis, LogString FROM Log WHERE Category=? ORDER BY _id DESC LIMIT %d", 200);
        // The category is bound as a string argument while the limit is written into the SQL text.
        Cursor c = dbHelper.rawQuery(query, new String[]{ String.valueOf(200) });

        // Flags 0 registers no content observer, so the list does not refresh while the dialog is
        // open.
        LogAdapter adapter = new LogAdapter(getActivity(), c, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.sync_log);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dlgView = inflater.inflate(R.layout.synced_calendar_log, null, false);
        ListView listView = (ListView)dlgView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        builder.setView(dlgView);

        builder.setPositiveButton(R.string.email_log, new SendLogClickListener(this));

        builder.setNegativeButton(R.string.cancel, new DismissDialogClickListener(this));
        builder.create().show();
    }

    /**
     * Starts task 53 to fetch price details; skuList is passed empty and subscriptionSkuList
     * carries the monthly and yearly ids, whose prices onTaskFinished hands to the subscription
     * dialog.
     */
    final void loadSubscriptionProducts() {
        ArrayList<String> skuList = new ArrayList<String>();

        ArrayList<String> subscriptionSkuList = new ArrayList<String>();
        subscriptionSkuList.add("calendar_sync_monthly");
        subscriptionSkuList.add("calendar_sync_yearly");

        // Without a billing service no task starts, and a message dialog reports the failure to
        // connect to Google Play.
        if(MyApp.billingService != null) {
            currentTask = new SyncTask(53, this,
                    new BillingSkuDetailsTask(getActivity().getPackageName(), skuList, subscriptionSkuList));

            currentTask.execute();
        }
        else
            this.showMessageDialog("", getActivity().getString(R.string.fail_connect_google_play));
    }

    /**
     * Reloads everything: clears the DataManager, rereads the site list with a fresh results
     * array, drops each site's client, then scans the sites from index 0 the same way
     * onActivityCreated does.
     */
    private void refreshSites() {

        // Query the lists from each site
        DataManager dm = DataManager.getInstance();
        dm.clearAll();

        SiteDatabase db = SiteDatabase.getInstance();
        // Same query as onCreate; the new array sized to the new list replaces the old results so
        // indexes match.
        sites = db.getSites(-1);
        siteResults = new SiteResult[sites.size()];

        for(SiteConnection sc : sites)
            MyApp.removeClient(sc);

        int i = 0;
        // Sites with auth mode 4 or with a null or empty password get an error result, and the
        // loop stops at the first loadable site; with sites [mode 4, no password, usable], slots 0
        // and 1 get errors and i ends at 2.
        for (; i < sites.size(); i++) {
            SiteConnection sc = sites.get(i);
            if(sc.authMode == 4) {
                siteResults[i] = new SiteResult("Office 365 Web authentication is not supported.");
            }
            else if(StringUtils.isEmpty(sc.password)) {
                siteResults[i] = new SiteResult("Site password is required.");
            }
            else
                break;
        }

        if(i < sites.size()) {
            SiteConnection sc = sites.get(i);

            // The DataLoader carries the site index as its tag, which applySiteResult reads back
            // to know which slot to fill and where to resume.
            currentTask = new SyncTask(18, this, new DataLoader(sc, sc.url, forceRefresh, 2, new Integer(i)));
            currentTask.execute();
        }
        else {
            // No site can be loaded, so the list is built at once from the error results.
            showCalendarList();
        }
    }

    /**
     * Builds a fresh sectioned adapter: an optional purchase prompt keyed -1, then one section per
     * site keyed by its index holding an error row, a no-calendars hint or calendar rows. Does
     * nothing while detached from an activity.
     */
    final void showCalendarList() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            calendarAdapter = new KeyedSectionedAdapter(activity, 3);

            if(!MyApp.hasCalendarSync())
                calendarAdapter.addSection(String.valueOf(-1), "Calendar Sync", new PurchasePromptAdapter());

            for(int i = 0; i < siteResults.length; i++) {
                SiteResult siteResult = siteResults[i];
                // Precondition: every slot must have been filled by the skip loop or
                // applySiteResult, since a null slot would throw here.
                if(StringUtils.isEmpty(siteResult.error) == false) {
                    calendarAdapter.addSection(String.valueOf(i), sites.get(i).title, new ErrorRowAdapter(siteResult.error));
                    continue;
                }

                // A site that loaded but has no lists with template 106 gets a hint row rather
                // than an empty section.
                if(siteResult.calendars.size() == 0) {
                    calendarAdapter.addSection(String.valueOf(i), sites.get(i).title,
                            new ErrorRowAdapter("Check that you can successfully login to the site and it contains at least one calendar."));
                    continue;
                }

                SyncedCalendarStore calendarStore = SyncedCalendarStore.getInstance();

                ArrayList<CalendarRow> rows = new ArrayList<CalendarRow>();
                // Rows per list: one per stored calendar matching this site's id and the list's
                // root folder, one per hiddenCalendars entry with that folder, and a single
                // placeholder with id 0 when both give none; two stored calendars plus one hidden
                // entry give three rows.
                for(ListInfo li : siteResult.calendars) {
                    int cnt = 0;
                    for (SyncedCalendar sc : calendarStore.getBySiteAndList(sites.get(i).id, li.rootFolder)) {
                        rows.add(new CalendarRow(sc.id, li));
                        cnt++;
                    }

                    // One extra row for each entry added from the context menu
                    for(String key : hiddenCalendars.keySet()) {
                        String hiddenFolder = hiddenCalendars.get(key);
                        if(TextUtils.equals(hiddenFolder, li.rootFolder)) {
                            rows.add(new CalendarRow(0, li));
                            cnt++;
                        }
                    }

                    if(cnt == 0)
                        rows.add(new CalendarRow(0, li));
                }

                List<ListInfo> deletedList = new ArrayList<>(siteResults[i].calendars);

                // Calendars the store reports as deleted for this site are added after the server
                // lists as rows built from the stored name and list id.
                List<SyncedCalendar> deletedCalendars = calendarStore.getDeletedCalendars(sites.get(i).id);
                if(deletedCalendars != null) {
                    for(SyncedCalendar dc : deletedCalendars) {
                        ListInfo di = new ListInfo(sites.get(i), dc.name, dc.listId);
                        // SharePoint events list template
                        di.templateId = 106;

                        rows.add(new CalendarRow(dc.id, di));
                    }
                }

                CalendarRowAdapter adapter = new CalendarRowAdapter(getActivity(), R.layout.synced_calendar_row, rows, i);

                calendarAdapter.addSection(String.valueOf(i), sites.get(i).title, adapter);
            }

            // Setting a new adapter discards the previous sections and the list's scroll position.
            listView.setAdapter(calendarAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pairs with onPause, so the receiver is registered only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter purchaseIntent = new IntentFilter("inapp_purchase_calendar");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseReceiver, purchaseIntent);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseReceiver);
    }

    /**
     * Wires the list's empty view, context menu and item clicks, then starts the sequential site
     * load on the first call only.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (ListView) rootView.findViewById(android.R.id.list);

        TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);

        registerForContextMenu(listView);
        listView.setOnItemClickListener(new SyncItemClickListener(this));

        setHasOptionsMenu(true);

        // On later calls siteResults is reused as is, so the list is rebuilt from the results
        // gathered before.
        if(firstLoad == true) {
            firstLoad = false;

            int i = 0;
            for(; i < sites.size(); i++) {
                SiteConnection sc = sites.get(i);
                if(sc.authMode == 4) {
                    siteResults[i] = new SiteResult("Office 365 Web authentication is not supported.");
                }
                else if(StringUtils.isEmpty(sc.password)) {
                    siteResults[i] = new SiteResult("Site password is required.");
                }
                else
                    break;
            }

            if(i < sites.size()) {
                SiteConnection sc = sites.get(i);

                currentTask = new SyncTask(18, this, new DataLoader(sc, sc.url, forceRefresh, 2, new Integer(i)));
                currentTask.execute();
            }
            else {
                showCalendarList();
            }
        }
        else
            showCalendarList();
    }

    /**
     * Loads the site list and sizes siteResults to it; hiddenCalendars starts empty for each
     * fragment instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        forceRefresh = false;

        SiteDatabase db = SiteDatabase.getInstance();
        sites = db.getSites(-1);

        hiddenCalendars = new HashMap<String,String>();

        for(SiteConnection sc : sites)
            MyApp.removeClient(sc);

        siteResults = new SiteResult[sites.size()];

        // The receiver is given this fragment and is created before onResume first registers it.
        purchaseReceiver = new BillingResponseReceiver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.synced_calendars_fragment, container, false);
        return rootView;
    }

    /**
     * Request code 7 is the calendar permission request made in handlePurchaseResult; a single
     * denied permission counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 7: {
                boolean granted = true;
                for(int i = 0; i < grantResults.length; i++) {
                    int result = grantResults[i];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    // Permissions have been granted.
                    new Handler().postDelayed(new LoadCalendarsRunnable(this), 100);
                }
                else {
                    // Permissions have been denied.
                    new Handler().postDelayed(new RefreshAdapterRunnable(this), 100);
                }

                return;
            }
        }
    }

    @Override
    public void onTaskStarted(int id) {
        Bundle args = new Bundle();

        // Task ids 18, 53, 49 and 50 all show the same progress dialog, id 1. onTaskFinished
        // dismisses it.
        if((id == 18) || (id == 53) || (id == 49) || (id == 50))
            createDialog(1, args, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.synced_calendars_fragment, menu);
    }

    @Override
    public String getTitle() {
        return "Synced Calendars";
    }

    /**
     * A cancelled task's result is ignored. For task 18 the progress dialog stays up while more
     * sites load, and applySiteResult dismisses it after the last one.
     */
    @Override
    public void onTaskFinished(int taskId, Runnable result, Boolean cancelled) {
        currentTask = null;
        if(cancelled)
            return;

        switch(taskId) {
            case 50:
                dismissFragment(1);
                break;

            case 18:
                applySiteResult((DataLoader)result, false);
                break;

            case 53:
                dismissFragment(1);
                showSubscriptionDialog((BillingSkuDetailsTask)result);
                break;
        }
    }

    /**
     * Status 1 keeps only the lists with template 106 for the site at loader.tag; status 2 stores
     * an error text. It then scans on from the next index, starting the next loader or, past the
     * last site, closing the progress dialog and building the list.
     */
    private void applySiteResult(DataLoader loader, boolean refreshAdapter) {
        int index = (Integer)loader.tag;
        switch (loader.status) {
            case 1:
                siteContents = loader.result;

                // A null result or null primaryItems leaves the slot as it was.
                if(siteContents != null && siteContents.primaryItems != null) {
                    List<ListInfo> list = new ArrayList<ListInfo>();
                    for(ListInfo li : siteContents.primaryItems) {
                        // A site returning one document library and two event lists (template 106)
                        // gets a SiteResult of those two lists.
                        if(li.templateId == 106)
                            list.add(li);
                    }

                    siteResults[index] = new SiteResult(list);
                }

                break;

            case 2:

                // getString needs an attached fragment, so when detached the method returns before
                // storing an error, and no further site is loaded.
                if (getActivity() == null) return;

                String error = getString(R.string.error_retrieving_site_contents);
                siteResults[index] = new SiteResult(error);

                break;

            default:
                break;
        }

        // Resumes at index+1: with three sites, where site 0 just finished and site 1 has no
        // password, slot 1 gets an error and site 2 is loaded next.
        int i = index+1;
        for(; i < sites.size(); i++) {
            SiteConnection sc = sites.get(i);
            if(sc.authMode == 4) {
                siteResults[i] = new SiteResult("Office 365 Web authentication is not supported.");
            }
            else if(StringUtils.isEmpty(sc.password)) {
                siteResults[i] = new SiteResult("Site password is required.");
            }
            else
                break;
        }

        if(i < sites.size()) {
            SiteConnection sc = sites.get(i);

            currentTask = new SyncTask(18, this, new DataLoader(sc, sc.url, forceRefresh, 2, new Integer(i)));
            currentTask.execute();
        }
        else {
            // For task 18 the progress dialog is closed only here, after the last loadable site.
            dismissFragment(1);
            showCalendarList();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh restarts the whole sequential load; show_log opens the log dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                refreshSites();
                break;

            case R.id.show_log:
                showSyncLog();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDeclined(Bundle extras, int responseCode) {

    }

    @Override
    public void onConfirmed(Bundle extras, int responseCode) {
        // Response 26 is the yes of the dialog that asks to delete the device calendar.
        if(responseCode == 26) {

            Parcelable p = extras.getParcelable("synced_calendar_details");
            SyncedCalendar calDetails = (SyncedCalendar)p;
            // The update is scheduled 100 ms later, and only when the store actually removed a
            // record.
            if(removeCalendar(calDetails)) {
                new Handler().postDelayed(new UpdateRunnable(this), 100);
            }

        }
    }

    /**
     * Only request code 27, the subscription purchase, is handled, and its processing is deferred
     * 100 ms.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if(requestCode == 27)
            new Handler().postDelayed(new ActivityResultRunnable(this, resultCode, data), 100);
    }

    /**
     * Success needs RESULT_OK and a RESPONSE_CODE of 0, which is also the default when the extra
     * is absent. On success it requests any missing calendar permissions with code 7, or rebuilds
     * the list at once when both are already held.
     */
    void handlePurchaseResult(final int resultCode, final Intent data) {
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            try {
                FragmentActivity activity = getActivity();

                List<String> listPermissionsNeeded = new ArrayList<>();

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_CALENDAR);
                }

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.WRITE_CALENDAR);
                }

                // Only missing permissions are requested: with READ_CALENDAR held and
                // WRITE_CALENDAR not, the array holds just WRITE_CALENDAR.
                if(listPermissionsNeeded.size() > 0) {
                    requestPermissions((String[]) listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                            7);

                }
                else
                    showCalendarList();

            } catch (Exception e) {
                // Exceptions are printed and swallowed, so the user sees no message.
                e.printStackTrace();

            }
        }
        else {
            this.showMessageDialog("Purchase Error", "Error while making in-app purchase.");
        }
    }



    /**
     * Starts the purchase of the chosen subscription; the store's answer comes back with request
     * code 27.
     */
    final boolean purchaseSubscription(String sku, String type) {
        return Subscription.purchase(this, sku, type, 27);
    }

    /**
     * Each period is labelled with its price from the map, or with nothing after the dash when
     * that SKU is absent; the monthly choice starts selected at index 0, and OK is handled by
     * SubscriptionChoiceClickListener.
     */
    public Dialog buildSubscriptionDialog(Map<String, Subscription.ProductDetails> subscriptionMap) {
        Subscription.ProductDetails purchaseMonthlyPeriod = subscriptionMap.get("calendar_sync_monthly");
        String sMonthlyPeriod = (purchaseMonthlyPeriod != null) ? purchaseMonthlyPeriod.getPrice() : "";

        Subscription.ProductDetails purchaseYearlyPeriod = subscriptionMap.get("calendar_sync_yearly");
        String sYearlyPeriod = (purchaseYearlyPeriod != null) ? purchaseYearlyPeriod.getPrice() : "";

        AlertDialog.Builder subscriptionBuilder = new AlertDialog.Builder(getActivity());

        CharSequence[] items = { "Monthly - " + sMonthlyPeriod, "Annually - " + sYearlyPeriod };
        subscriptionBuilder.setTitle(R.string.subscription_period);
        subscriptionBuilder.setSingleChoiceItems(items, 0, new EmptyDialogClickListener(this));

        subscriptionBuilder.setPositiveButton(R.string.ok, new SubscriptionChoiceClickListener(this));
        subscriptionBuilder.setNegativeButton(R.string.cancel, new NoOpDialogClickListener(this));

        return subscriptionBuilder.create();
    }

    /**
     * Logs every returned SKU at verbose level and then shows the period picker; sdTask.results
     * must be non-null.
     */
    private void showSubscriptionDialog(BillingSkuDetailsTask sdTask) {

        Map<String, Subscription.ProductDetails> subscriptionMap = sdTask.results;

        for(Map.Entry<String, Subscription.ProductDetails> entry : subscriptionMap.entrySet()) {
            Log.v("SyncedCalendarsFragment", "Key = " + entry.getKey() + ", Value = " + entry.getValue());
        }

        Dialog dlg = buildSubscriptionDialog(subscriptionMap);
        dlg.show();
    }

    /**
     * Deletes the device calendar through the calendar provider as its sync adapter, then deletes
     * the stored record by calendar id. The result reflects only the store deletion, so a device
     * calendar already gone still returns true once the record is removed.
     */
    public boolean removeCalendar(SyncedCalendar syncedCal) {
        int deleteCount = 0;

        SyncedCalendarStore store = SyncedCalendarStore.getInstance();

        int calId = syncedCal.calendarId;

        // Build the delete URI
        Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
        // The calendar provider requires CALLER_IS_SYNCADAPTER together with the account name and
        // type for sync-adapter writes, and they must match the account the calendar was created
        // under.
        builder.appendPath(String.valueOf(syncedCal.calendarId))
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, syncedCal.name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.evravex.spconnect.calendar");
        Uri delUri = builder.build();

        ContentResolver resolver = MyApp.getAppContext().getContentResolver();
        // A zero count, as when the device calendar no longer exists, only skips the log line.
        deleteCount = resolver.delete(delUri, null, null);
        if(deleteCount > 0)
            AppLog.info(200, String.format("Orphaned local Calendar deleted by user. id = %d", calId));

        deleteCount = store.deleteByCalendarId(syncedCal.calendarId);
        if(deleteCount > 0) {
            AppLog.info(200, String.format("No longer syncing to calendar. id = %d", calId));

            Toast.makeText(getActivity(), "Calendar deleted.", Toast.LENGTH_LONG).show();

            return true;
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from another page's group are left to other fragments.
        if(item.getGroupId() != this.pageIndex)
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        // Item 34 reads the ListInfo tag set in CalendarRowAdapter.getView, records its root
        // folder and rebuilds the list so that list shows one more row.
        if(item.getItemId() == 34) {
            Object o = info.targetView.getTag();
            if(o != null && o instanceof ListInfo) {
                ListInfo li = (ListInfo)o;
                // The same title always gives the same key, so repeating the action on one list
                // replaces its entry rather than adding another row.
                String key = li.title + "(1)";
                hiddenCalendars.put(key, li.rootFolder);

                showCalendarList();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public android.support.v4.app.DialogFragment createDialog(int id, Bundle args, int confirmId) {

        String tag = Integer.toString(id);

        // Any dialog already shown under this id's tag is dismissed first, so at most one exists
        // per id.
        dismissFragment(id);

        android.support.v4.app.DialogFragment f;

        switch(id) {
            case 3:
                String title = getString(R.string.confirm_file_deletion);
                String cPositive = getString(R.string.yes);
                String cNegative = getString(R.string.cancel);

                // Cancel is passed as the negative label and yes as the positive one. This order
                // is why onConfirmed performs the deletion.
                String message = "SharePoint calendar has been deleted. Do you want to delete the corresponding calendar on your device?";

                f = ConfirmDialogFragment.newInstance(title, message, cNegative, cPositive, args);
                f.show(getFragmentManager(), tag);
                // setTargetFragment links the dialog back to this fragment with confirmId as the
                // request code.
                f.setTargetFragment(this, confirmId);
                break;

            default:
                // Ids other than 3, including progress dialog 1, are built by the base class.
                f = super.createDialog(id, args, confirmId);
        }

        return f;
    }
}
