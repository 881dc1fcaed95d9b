/*
 * Shows and manages calendar sync for one SharePoint list as a settings screen whose rows open the
 * list, toggle calendar sync and autosync, start a sync, show the sync log and edit settings.
 * Turning sync on goes from a subscription price query to the store purchase and then to a
 * calendar permission request. It then loads the list's views and fields and opens a settings
 * dialog, and a background task creates or updates the synced calendar. Background work runs
 * through SyncTask with an op code, and the result comes back in onTaskFinished. Each synced
 * calendar is tied to a device account named after the calendar, under one fixed account type, and
 * that account drives system sync and removal.
 */
package com.evravex.spconnect3.calendar;

import android.Manifest;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract.Calendars;
import android.support.v7.app.AlertDialog;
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
import com.evravex.spconnect3.Billing;
import com.evravex.spconnect3.BillingSkuDetailsTask;
import com.evravex.spconnect3.CalendarFragment;
import com.evravex.spconnect3.CategoryField;
import com.evravex.spconnect3.ConfirmDialogFragment;
import com.evravex.spconnect3.SharePointDatabase;
import com.evravex.spconnect3.DocumentFragment;
import com.evravex.spconnect3.ListInfo;
import com.evravex.spconnect3.ListLoadTask;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;
import com.evravex.spconnect3.SiteConnection;
import com.evravex.spconnect3.SyncTask;
import com.evravex.spconnect3.ViewInfo;
import com.evravex.spconnect3.calendar.SyncedCalendarStore.SyncedCalendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Receives background-task callbacks as SyncTask.TaskListener and dialog answers as
 * ConfirmCallback, and branches on the op codes declared below.
 */
public class SyncedCalendarFragment extends BaseFragment2 implements SyncTask.TaskListener, ConfirmDialogFragment.ConfirmCallback {
	protected static final int REQ_CALENDAR_PERMISSIONS = 7;
	private static final int SHOW_CREATE_DIALOG = 24;
	private static final int SHOW_EDIT_DIALOG = 25;
	private static final int CONFIRM_DELETE_CALENDAR = 26;
	private static final int MANUAL_SYNC = 27;
	private static final int SHOW_SUBSCRIPTION_DIALOG = 32;
	private static final int CALENDAR_SYNC_TASK = 51;
	private static final int SKU_DETAILS_TASK = 53;
	private static final int PAGE_DATA_LOAD_TASK = 54;
	/**
	 * Store id of the synced calendar shown here, or 0 when none was given; it changes once a
	 * calendar is created.
	 */
	int syncedItemId;
	
	ListInfo spList;
	private String listId;
	SiteConnection site;
	private SQLiteDatabase database;
	private SyncedCalendarStore calendarStore;
	/**
	 * Null while no synced calendar exists for this list; the adapter then shows only its first
	 * two rows.
	 */
	SyncedCalendar syncedCalendar;
	SyncTask currentTask = null;
	private ListView listView;
	SettingsAdapter adapter;
	/**
	 * Stays null until list data has been loaded once; handlePurchaseResult uses this to decide
	 * whether to load the list again.
	 */
	ArrayList<CategoryField> categories;
	ArrayList<ViewInfo> views;
	private BroadcastReceiver purchaseReceiver;

	/**
	 * Opens the list in CalendarFragment when its template id is 106, or in DocumentFragment for
	 * any other template, passing the same bundle to either.
	 */
	final void openEditor() {
		String url = site.url;
		Bundle data = new Bundle();
		data.putInt("view_page_index", pageIndex);
		data.putInt("mode", 0);
		data.putParcelable("Site", site);
		data.putString("SiteUrl", url);
		data.putParcelable("SPList", spList);
		data.putString("FolderUrl", "");
		data.putInt("CalendarMode", 3);
		if (spList.templateId == 106) {
			startFragment(SyncedCalendarFragment.this, CalendarFragment.class.getName(), data);
		}
		else {
			startFragment(SyncedCalendarFragment.this, DocumentFragment.class.getName(), data);
		}
	}
	/**
	 * Re-reads the calendar row from the store and redraws the settings rows, so changes made
	 * elsewhere, such as a new last sync time, show up.
	 */
	private void reloadCalendar() {
		syncedCalendar = calendarStore.getById(syncedItemId);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Lists up to 200 log rows for this calendar in a dialog, newest first because of the
	 * descending _id order; LogAdapter reads columns 1 and 2 of this query.
	 */
	final void showSyncLog() {
		int logLimit = 200;
		String sql = String.format("SELECT _id, TimeMillis, LogString FROM Log WHERE Category=? AND IntData1=? ORDER BY _id DESC LIMIT %d", logLimit);
		String[] params = new String[] {String.valueOf(logLimit), String.valueOf(syncedItemId)};
		Cursor cursor = database.rawQuery(sql, params);
		LogAdapter adapter = new LogAdapter(getActivity(), cursor, 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sync_log);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.synced_calendar_log, null, false);
		ListView listView = (ListView) dialogView.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.email_log, new SendSyncLogClickListener(this));
		builder.setNegativeButton("cancel", new DismissClickListener(this));
		builder.show();
	}
	/**
	 * Asks the billing service for the prices of the monthly and yearly subscriptions only, since
	 * the in-app list is empty. The SKU_DETAILS_TASK result opens the subscription dialog. Without
	 * a billing service it shows an error and posts a list update 100 ms later.
	 */
	private void loadSubscriptions() {
		ArrayList<String> inappSkus = new ArrayList<String>();
		ArrayList<String> subscriptionSkus = new ArrayList<String>();
		subscriptionSkus.add("calendar_sync_monthly");
		subscriptionSkus.add("calendar_sync_yearly");
		if (MyApp.billingService != null) {
			BillingSkuDetailsTask taskRunnable = new BillingSkuDetailsTask(getActivity().getPackageName(), inappSkus, subscriptionSkus);
			currentTask = new SyncTask(SKU_DETAILS_TASK, this, taskRunnable);
			currentTask.execute();
		}
		else {
			String title = "";
			Context context = getActivity();
			int resId = R.string.fail_connect_google_play;
			showMessageDialog(title, context.getString(resId));
			final Handler handler = new Handler();
			handler.postDelayed(new UpdateListRunnable(this), 100L);
		}
	}
	/**
	 * Returns the position of the calendar's category field within categories, matched by internal
	 * name, for example 1 for fields [A, B] when the field is "B". It returns -1 when the fields
	 * are not loaded yet, there is no calendar, no field is set, or nothing matches.
	 */
	final int findCategoryIndex() {
		int idx = -1;
		if ((categories != null) && (syncedCalendar != null) && !org.apache.commons.lang3.StringUtils.isEmpty(syncedCalendar.categoryField)) {
			int n = 0;
			for (CategoryField column: categories) {
				if (org.apache.commons.lang3.StringUtils.equals(column.internalName, syncedCalendar.categoryField)) {
					idx = n;
					break;
				}
				++n;
			}
		}
		return idx;
	}
	/**
	 * Picks the first index into colors_array that no calendar of this account type uses yet. For
	 * example, with indexes 0 and 1 taken it returns 2. It returns 0 when every index is taken or
	 * when the calendar query is refused with a SecurityException, because the set of used indexes
	 * then stays empty.
	 */
	final int findFreeColorIndex() {
		int index = 0;
		Cursor cursor = null;
		HashMap<Integer,Boolean> map = new HashMap<Integer,Boolean>();
		try {
			final String accountType = "com.evravex.spconnect.calendar";
			// android.permission.READ_CALENDAR
			ContentResolver resolver = MyApp.getAppContext().getContentResolver();
			String[] projection = new String[] {"calendar_color_index"};
			String selection = "account_type=?";
			cursor = resolver.query(Calendars.CONTENT_URI, projection, selection, new String[] {accountType}, null);
			while(cursor.moveToNext()) {
				int colorIndex = cursor.getInt(0);
				map.put(colorIndex, true);
			}
		}
		catch (SecurityException ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		int[] colors = MyApp.getAppContext().getResources().getIntArray(R.array.colors_array);
		for (int n=0; n<colors.length; ++n) {
			if (map.get(n) == null) {
				index = n;
				break;
			}
		}
		return index;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * purchaseReceiver is created in onCreate, which runs before onStart, so registering it here
	 * never sees null; onStop unregisters it, so it is registered only while the fragment is
	 * started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter("inapp_purchase_calendar");
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseReceiver, filter);
	}
	@Override
	public void onStop() {
		super.onStop();
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseReceiver);
	}

	@Override
	public String getSubtitle() {
		String str = "";
		if (syncedCalendar != null) {
			str = syncedCalendar.name;
		}
		return str;
	}
	@Override
	public String getTitle() {
		String str = "";
		if (spList != null) {
			str = spList.title;
		}
		return str;
	}
	
	/**
	 * Removes the device account for this calendar and deletes its store row and category colors.
	 * It returns true only when the store delete removed at least one row. The category colors are
	 * deleted whatever that result is.
	 */
	public boolean removeCalendarAccount() {
		boolean removed = false;
		if (syncedCalendar != null) {
			String accountName = syncedCalendar.name;
			String accountType = "com.evravex.spconnect.calendar";
			Account account = new Account(accountName, accountType);
			AccountManager accountManager = AccountManager.get(MyApp.getAppContext());
			accountManager.removeAccount(account, null, null);
			int result = calendarStore.deleteByCalendarId(syncedCalendar.calendarId);
			if (result > 0) {
				removed = true;
			}
			CalendarCategoryStore categoryStore = CalendarCategoryStore.getInstance();
			categoryStore.deleteCategoryColors(syncedCalendar.calendarId);
		}
		return removed;
	}
	/**
	 * Asks the system to sync the calendar's account now, with force and expedited set. The site,
	 * list and calendar ids go in the extras so the sync can tell which list and calendar to use.
	 */
	public void triggerSync() {
		if (syncedCalendar != null) {
			Bundle extras = new Bundle();
			extras.putBoolean("force", true);
			extras.putBoolean("expedited", true);
			extras.putInt("site_id", site.id);
			extras.putString("list_id", listId);
			extras.putInt("synced_calendar_item_id", syncedCalendar.id);
			String accountName = syncedCalendar.name;
			String accountType = "com.evravex.spconnect.calendar";
			Account account = new Account(accountName, accountType);
			String authority = "com.android.calendar";
			ContentResolver.requestSync(account, authority, extras);
			Toast.makeText(getActivity(), "Calendar sync triggered.", Toast.LENGTH_LONG).show();
			AppLog.info(site.id, listId, 200, syncedCalendar.id, String.format("*** Manual sync triggered for calendar = %d ***", syncedCalendar.calendarId));		
		}		
	}
	/**
	 * Removes the device account of every synced calendar stored for the site, and then deletes
	 * all their store rows in one call.
	 */
	public static void deleteCalendars(int siteId) {
		SyncedCalendarStore calendarStore = SyncedCalendarStore.getInstance();
		List<SyncedCalendar> calendars = calendarStore.getBySiteId(siteId);
		for (SyncedCalendar calendar: calendars) {
			String accountName = calendar.name;
			String accountType = "com.evravex.spconnect.calendar";
			Account account = new Account(accountName, accountType);
			AccountManager accountManager = AccountManager.get(MyApp.getAppContext());
			accountManager.removeAccount(account, null, null);
		}
		calendarStore.deleteBySiteId(siteId);
	}

	// Lifecycle
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so listView is already set; the calendar is read here because
		// syncedItemId is only known after onCreate.
		super.onActivityCreated(savedInstanceState);
		database = SharePointDatabase.getInstance().getWritableDatabase();
		calendarStore = SyncedCalendarStore.getInstance();
		syncedCalendar = calendarStore.getById(syncedItemId);
		adapter = new SettingsAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener(this));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		// A saved id wins over the argument, because creating a calendar replaces syncedItemId and
		// the argument would still hold the old id.
		if (savedInstanceState != null){
			syncedItemId = savedInstanceState.getInt("synced_calendar_item_id", 0);
		}
		else {
			syncedItemId = args.getInt("synced_calendar_item_id", 0);
		}
		spList = args.getParcelable("splist");
		site = spList.connection;
		listId = spList.rootFolder;
		purchaseReceiver = new BillingResultReceiver(this);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("synced_calendar_item_id", syncedItemId);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.synced_calendar_details, container, false);
		listView = (ListView) view.findViewById(R.id.listView);
		return view;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.synced_calendar_fragment, menu);
	}

	/**
	 * Adds the sync-adapter query parameters that CalendarContract expects when a caller acts for
	 * a given account.
	 */
	private Uri buildAccountUri(Uri baseUri, String accountName, String accountType) {
		Uri uri = baseUri.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", accountName)
				.appendQueryParameter("account_type", accountType)
				.build();
		return uri;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			reloadCalendar();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Returns the calendar_color_index of the first calendar matching the account name and type,
	 * or 0 when there is no match; the edit dialog receives this index as its color.
	 */
	final int getCalendarColor(String accountName, String accountType) {
		ContentResolver resolver = MyApp.getAppContext().getContentResolver();
		int color = 0;
		Cursor cursor = null;
		try {
			cursor = resolver.query(buildAccountUri(Calendars.CONTENT_URI, accountName, accountType),
					new String[] {"calendar_color_index"},
					"account_name=? AND account_type=?",
					new String[] {accountName, accountType}, null);
			if(cursor.moveToNext()) {
				color = cursor.getInt(0);		
			}
		}	
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return color;
	}

	@Override
	public void onTaskStarted(int opCode) {
		if ((opCode == CALENDAR_SYNC_TASK) ||
				(opCode == SKU_DETAILS_TASK) ||
				(opCode == PAGE_DATA_LOAD_TASK)) {
			createDialog(1, null, 0);
		}			
	}
	@Override
	public void onConfirmed(Bundle args, int opCode) {
		// Create and edit share one path. Hours from the dialog are turned into minutes for the
		// task, so 9 becomes 540, the reverse of the division in handleSiteData.
		if ((opCode == SHOW_CREATE_DIALOG) ||
				(opCode == SHOW_EDIT_DIALOG)) {
			String title = args.getString("title");
			int colorIndex = args.getInt("color_index");
			int dayStartHour = args.getInt("day_start_hour");
			int dayEndHour = args.getInt("day_end_hour");
			int syncIntervalDay = args.getInt("sync_interval_day_minutes");
			int syncIntervalNight = args.getInt("sync_interval_night_minutes");
			boolean twoWaySync = args.getBoolean("two_way_sync");
			int reminderMinutes = args.getInt("reminder_minutes");
			int numPastMonths = args.getInt("NumPastMonths", -1);
			CategoryField category = args.getParcelable("category_field");
			ViewInfo view = args.getParcelable("view");
			HashMap<String, Integer> categoryItemColors = (HashMap<String, Integer>) args.getSerializable("category_item_colors");
			if (category != null) {
				HashMap<String, Integer> remainingColors = new HashMap<String, Integer>();
				for (Map.Entry<String, Integer> entry: categoryItemColors.entrySet()) {
					String key = entry.getKey();
					int color = entry.getValue();
				}
			}
			CalendarSyncTask runnable = new CalendarSyncTask(syncedItemId, site, listId, spList.templateId, title, colorIndex, dayStartHour * 60, dayEndHour * 60, syncIntervalDay, syncIntervalNight,
					twoWaySync, reminderMinutes, category, categoryItemColors, view, numPastMonths);
			currentTask = new SyncTask(CALENDAR_SYNC_TASK, this, runnable);
			currentTask.execute();
		}
		else if (opCode == CONFIRM_DELETE_CALENDAR) {
			removeCalendarAccount();
			Toast.makeText(getActivity(), "Calendar deleted.", Toast.LENGTH_LONG).show();
			AppLog.info(site.id, listId, 200, syncedCalendar.id, String.format("No longer syncing '%ss'", syncedCalendar.name));
			syncedCalendar = calendarStore.getById(syncedItemId);
			final Handler handler = new Handler();
			handler.postDelayed(new NotifyListRunnable(this), 100L);
		}
		else if (opCode == SHOW_SUBSCRIPTION_DIALOG) {
			loadSubscriptions();
		}
	}

	@Override
	public void onTaskFinished(int taskCode, Runnable taskRunnable, Boolean resultFlag) {
		currentTask = null;
		if (!resultFlag) {
			if (taskCode == CALENDAR_SYNC_TASK) {
				dismissFragment(1);
				CalendarSyncTask runnable = (CalendarSyncTask) taskRunnable;
				applyNewCalendar(runnable);
			}
			else if (taskCode == SKU_DETAILS_TASK) {
				dismissFragment(1);
				BillingSkuDetailsTask runnable = (BillingSkuDetailsTask) taskRunnable;
				showSubscriptionDialog(runnable);
			}
			else if (taskCode == PAGE_DATA_LOAD_TASK) {
				dismissFragment(1);
				ListLoadTask runnable = (ListLoadTask) taskRunnable;
				handleSiteData(runnable);
			}
		}
	}
	/**
	 * Status 0 is the only case that adopts the new calendar id, reloads the row, starts a first
	 * sync and redraws the rows; any other status leaves the screen as it was.
	 */
	private void applyNewCalendar(CalendarSyncTask runnable) {
		if (runnable.status == 0) {
			syncedItemId = runnable.calendarId;
			syncedCalendar = calendarStore.getById(syncedItemId);
			triggerSync();
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Keeps the list's views, and as categories only the fields of type Choice that are not
	 * hidden. Without a calendar it opens the create dialog with defaults: 9 to 17 hours, day
	 * interval 5, night interval 60, two-way sync, reminder -1 and one past month. Otherwise it
	 * opens the edit dialog with the stored values, turning minutes into hours (540 becomes 9),
	 * and readOnly 0 is shown as two-way sync.
	 */
	private void handleSiteData(ListLoadTask runnable) {
		views = runnable.results;
		categories = new ArrayList<CategoryField>();
		List<CategoryField> fields = new ArrayList<CategoryField>();
		for (CategoryField field: runnable.fields) {
			if (org.apache.commons.lang3.StringUtils.equals(field.fieldType, "Choice") && !field.hidden) {
				fields.add(field);
				categories.add(field);
			}
		}
		if (syncedCalendar == null) {
			HashMap<String, Integer> sparseArray = new HashMap<String, Integer>();
			showCalendarSettingsDialog(SHOW_CREATE_DIALOG, spList.title, findFreeColorIndex(), 9, 17, 5, 60, true, -1, categories, -1, sparseArray, views, null, 1);
		}
		else {
			int color = getCalendarColor(syncedCalendar.name, "com.evravex.spconnect.calendar");
			CalendarCategoryStore categoryStore = CalendarCategoryStore.getInstance();
			HashMap<String, Integer> sparseArray = categoryStore.getCategoryColors(syncedCalendar.calendarId);
			int index = findCategoryIndex();
			showCalendarSettingsDialog(SHOW_EDIT_DIALOG, syncedCalendar.name, color, syncedCalendar.dayStartTime / 60, syncedCalendar.dayEndTime / 60,
					syncedCalendar.syncDayInterval, syncedCalendar.syncNightInterval, (syncedCalendar.readOnly == 0), syncedCalendar.reminderMinutes, categories, index, sparseArray, views, syncedCalendar.viewName, syncedCalendar.numPastMonths);				
		}
	}
	/**
	 * opCode also becomes the dialog's target request code, the same code onConfirmed and
	 * onDeclined branch on.
	 */
	public void showCalendarSettingsDialog(int opCode, String name, int color, int startTime, int endTime, int daySyncInterval, int nightSyncInterval,
			boolean twoWaySync, int defaultReminderMinutes, ArrayList<CategoryField> categories, int categoryIndex, HashMap<String, Integer> sparseArray, ArrayList<ViewInfo> views, String currentView, int numPastMonths) {
		CalendarSyncDialogFragment dlg = CalendarSyncDialogFragment.newInstance(opCode == SHOW_CREATE_DIALOG, name, startTime, endTime, daySyncInterval, nightSyncInterval, color,
				twoWaySync, defaultReminderMinutes, categories, categoryIndex, sparseArray, views, currentView, numPastMonths);
		dlg.show(getFragmentManager(), "dialog");
		dlg.setTargetFragment(this, opCode);
	}
	@Override
	public void onDeclined(Bundle args, int opCode) {
		if ((opCode == SHOW_CREATE_DIALOG) ||
				(opCode == CONFIRM_DELETE_CALENDAR) ||
				(opCode == SHOW_SUBSCRIPTION_DIALOG)) {
			final Handler handler = new Handler();
			handler.postDelayed(new RefreshListRunnable(this), 100L);
		}		
	}

	@Override
	public android.support.v4.app.DialogFragment createDialog(int dialogOpCode, Bundle args, int opCode) {
		String dialogId = Integer.toString(dialogOpCode);
		android.support.v4.app.DialogFragment fragment = null;
		dismissFragment(dialogOpCode);
		if (dialogOpCode == 3) {
			String title = getString(R.string.confirm_file_deletion);
			String message = getString(R.string.confirm_calendar_delete);
			String yes = getString(R.string.delete);
			String no = getString(R.string.cancel);
			fragment = ConfirmDialogFragment.newInstance(title, message, no, yes, args);
			fragment.show(getFragmentManager(), dialogId);
			fragment.setTargetFragment(this, opCode);
		}
		else {
			fragment = super.createDialog(dialogOpCode, args, opCode);
		}
		return fragment;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQ_CALENDAR_PERMISSIONS:
			boolean permissionsGranted = true;
			for(int grantResult: grantResults){
				if(grantResult != PackageManager.PERMISSION_GRANTED){
					permissionsGranted = false;
					break;
				}
			}
			if(permissionsGranted) {
				final Handler handler = new Handler();
				handler.postDelayed(new SyncStarter(this), 100L);
			}
			else {
				final Handler handler = new Handler();
				handler.postDelayed(new AdapterRefresher(this), 100L);
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MANUAL_SYNC) {
			Handler handler = new Handler();
			handler.postDelayed(new DispatchRunnable(this, resultCode, data), 100L);
		}
	}
	/**
	 * The store's answer to a purchase (request code 27), posted by onActivityResult.
	 */
	void dispatch(int resultCode, Intent data) {
		handlePurchaseResult(resultCode, data);
	}
	/**
	 * Starts the purchase of a subscription; false when the store's purchase screen did not open.
	 */
	boolean hasSubscription(String sku, String type) {
		return Billing.purchase(this, sku, type, MANUAL_SYNC);
	}
	/**
	 * A missing RESPONSE_CODE reads as 0. On a successful purchase it first requests any missing
	 * calendar permission. With both permissions held and no calendar yet, it loads the list data
	 * the first time, or opens the create dialog directly from the cached categories. With a
	 * calendar already present it does nothing further. A failed or cancelled purchase posts a
	 * list refresh instead.
	 */
	private void handlePurchaseResult(int resultCode, Intent data) {
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == Activity.RESULT_OK && (responseCode == 0)){
			ArrayList<String> permissions = new ArrayList<String>();
			if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_CALENDAR);
			}
			if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_CALENDAR);
			}
			if (permissions.size() > 0) {
				requestPermissions(permissions.toArray(new String[permissions.size()]), REQ_CALENDAR_PERMISSIONS);
			}
			else if (syncedCalendar == null) {
				if (categories == null) {
					ListLoadTask taskRunnable = new ListLoadTask(site, site.url, spList.rootFolder, MyApp.useCache);
					currentTask = new SyncTask(PAGE_DATA_LOAD_TASK, this, taskRunnable);
					currentTask.execute();
				}
				else {
					HashMap<String, Integer> sparseArray = new HashMap<String, Integer>();
					int index = findCategoryIndex();
					showCalendarSettingsDialog(SHOW_CREATE_DIALOG, spList.title, findFreeColorIndex(), 9, 17, 5, 60, true, -1, categories, index, sparseArray, views, null, 1);					
				}
			}
		}
		else {
			final Handler handler = new Handler();
			handler.postDelayed(new ListRefreshRunnable(this), 100L);
		}
	}

	/**
	 * A SKU missing from the map leaves its price empty, so the label ends in " - ". The first
	 * choice, monthly, is selected at the start.
	 */
	public Dialog createSubscriptionDialog(Map<String, Billing.ProductDetails> map) {
		Billing.ProductDetails monthly = map.get("calendar_sync_monthly");
		String monthlyPrice = "";
		if (monthly != null) {
			monthlyPrice = monthly.getPrice();
		}
		Billing.ProductDetails yearly = map.get("calendar_sync_yearly");
		String yearlyPrice = "";
		if (yearly != null) {
			yearlyPrice = yearly.getPrice();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		CharSequence[] choices = new CharSequence[] {
				getString(R.string.monthly) + " - " + monthlyPrice,
				getString(R.string.annually) + " - " + yearlyPrice
		};
		builder.setTitle(R.string.subscription_period);
		builder.setSingleChoiceItems(choices, 0, new NoOpDialogListener(this));
		builder.setPositiveButton(R.string.ok, new SyncPeriodChoiceListener(this));
		builder.setNegativeButton(R.string.cancel, new RefreshOnDismissListener(this));
		return builder.create();
	}
	private void showSubscriptionDialog(BillingSkuDetailsTask runnable) {
		Dialog dialog = createSubscriptionDialog(runnable.results);
		dialog.show();
	}

	/**
	 * The row labels in items are not shown on screen; getView writes each row's text from string
	 * resources by position.
	 */
	class SettingsAdapter extends BaseAdapter {
		final SyncedCalendarFragment fragment = SyncedCalendarFragment.this;
		private List<String> items = new ArrayList<String>();

		public SettingsAdapter() {
			items.add("Create/Delete Calendar");
			items.add("Show Calendar");
			items.add("Enable/Disable Autosync");
			items.add("Sync Now");
			items.add("Show Log");
			items.add("Settings");
		}
		/**
		 * Two rows, the sync toggle and show calendar, without a calendar; all six once one
		 * exists, so rows 2 and up can assume syncedCalendar is not null.
		 */
		@Override
		public int getCount() {
			int count = 2;
			if (syncedCalendar != null) {
				count = items.size();
			}
			return count;
		}
		@Override
		public Object getItem(int position) {
			return items;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.synced_calendar_settings_row1, parent, false);
			}
			TextView txtName = (TextView) view.findViewById(R.id.text1);
			TextView txtStatus = (TextView) view.findViewById(R.id.text2);
			Switch chkEnabled = (Switch) view.findViewById(R.id.switchEnable);
			ImageView imgState = (ImageView) view.findViewById(R.id.imageView);
			if (position == 0) {
				chkEnabled.setVisibility(View.VISIBLE);
				// The listener is removed before setChecked, so setting the state in code does not
				// fire it; it is attached again once the state is set.
				chkEnabled.setOnCheckedChangeListener(null);
				imgState.setVisibility(View.GONE);
				txtName.setText(R.string.calendar_sync);
				if (syncedCalendar != null) {
					chkEnabled.setChecked(true);
				}
				else {
					chkEnabled.setChecked(false);
					txtStatus.setText("");
				}
				chkEnabled.setOnCheckedChangeListener(new CalendarPermissionListener(this));
			}
			else if (position == 1) {
				chkEnabled.setVisibility(View.GONE);
				imgState.setVisibility(View.GONE);
				txtName.setText(R.string.show_sharepoint_calendar);
				txtStatus.setText("");
			}
			else if (position == 2) {
				chkEnabled.setVisibility(View.VISIBLE);
				imgState.setVisibility(View.GONE);
				txtName.setText(R.string.auto_sync);
				// The same account name and type as in triggerSync, so the switch shows and
				// changes the system autosync flag of that account.
				Account account = new Account(syncedCalendar.name, "com.evravex.spconnect.calendar");
				String authority = "com.android.calendar";
				boolean isEnabled = ContentResolver.getSyncAutomatically(account, authority);
				chkEnabled.setOnCheckedChangeListener(null);
				chkEnabled.setChecked(isEnabled);
				if (isEnabled) {
					txtStatus.setText(R.string.sync_is_enabled);
				}
				else {
					txtStatus.setText(R.string.sync_is_disabled);						
				}
				chkEnabled.setOnCheckedChangeListener(new SyncToggleListener(this, account, txtStatus));
			}
			else if (position == 3) {
				chkEnabled.setVisibility(View.GONE);
				imgState.setVisibility(View.GONE);
				txtName.setText(R.string.sync_now);
				// The last sync time is shown only once a sync has been recorded, that is when
				// lastSyncTime is greater than 0.
				if (syncedCalendar.lastSyncTime > 0) {
					LocalDateTime syncTime = new LocalDateTime(syncedCalendar.lastSyncTime);
					DateTimeFormatter formatter = DateTimeFormat.mediumDateTime();
					txtStatus.setText(getString(R.string.last_synced) + " " + syncTime.toString(formatter));
				}
			}
			else if (position == 4) {
				chkEnabled.setVisibility(View.GONE);
				imgState.setVisibility(View.GONE);
				txtName.setText(R.string.show_log);
				txtStatus.setText("");
			}
			else if (position == 5) { // Settings
				chkEnabled.setVisibility(View.GONE);
				imgState.setVisibility(View.GONE);
				txtName.setText(R.string.settings);
				txtStatus.setText("");
			}
			return view;
		}
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		@Override
		public boolean isEnabled(int position) {
			return (position != 0);
		}
	}

	private class LogAdapter extends android.support.v4.widget.CursorAdapter {

		public LogAdapter(Context context, Cursor cursor, int flags) {
			super(context, cursor, flags);
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long stime = cursor.getLong(1);
			String time = "";
			String logString = cursor.getString(2);
			try {
				LocalDateTime ltime = new LocalDateTime(new Date(stime));
				DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM dd HH:mm:ss");
				time = ltime.toString(formatter);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			TextView txtTime = (TextView) view.findViewById(R.id.txtTime);
			txtTime.setText(String.valueOf(time));
			TextView txtLogEntry = (TextView) view.findViewById(R.id.txtLogEntry);
			txtLogEntry.setText(logString);
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.log_entry, parent, false);
			return view;
		}		
	}
}
