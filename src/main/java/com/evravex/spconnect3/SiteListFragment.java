/*
 * Lists saved SharePoint site connections and handles connecting to, editing, deleting and
 * bookmarking them, with behaviour set by the mode argument. Mode 0 is the full list, with an add
 * button, an options menu, a per-row context menu and a trailing data-sync row. Mode 2 shows
 * checkboxes whose positions collect in checkedItems for favourites, and other modes show plain
 * rows. Connecting either runs a SiteInfoTask as task 41 or first opens a web or proxy login
 * fragment, whose callbacks start the same task once a cookie arrives. Dialogs are tagged by task
 * id, and their confirmations return through onConfirmed.
 */
package com.evravex.spconnect3;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evravex.spconnect3.bookmarks.BookmarkFolder;
import com.evravex.spconnect3.bookmarks.BookmarkNode;
import com.evravex.spconnect3.bookmarks.SimpleItem;
import com.evravex.spconnect3.calendar.SyncedCalendarFragment;
import com.evravex.spconnect3.calendar.SyncedCalendarStore;
import com.evravex.spconnect3.contacts.ContactsSyncManagementFragment;
import com.evravex.spconnect3.contacts.SyncedContactsStore;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteListFragment extends BaseFragment2 implements SyncTask.TaskListener, ConfirmDialogFragment.ConfirmCallback, AddSiteFragment.SiteEditCallback, WebLoginFragment.LoginCallback, ProxyLoginFragment.LoginListener, AddFavouritesDialogFragment.BookmarkProvider, AddToFavouritesDialogFragment.OnBookmarkAddedListener {
	private SiteListAdapter adapter;
	/**
	 * 0 is the full list and 2 is favourites selection; any other value gets plain rows. On
	 * connect, mode 4 also hands the target fragment on to SiteContentsFragment.
	 */
	int mode;
    private View rootView;
	private ListView listView;
	public ArrayList<Uri> copyToUris = null;
	private SyncTask loadTask = null;
	List<SiteConnection> sites;
	/**
	 * Maps adapter position to checkbox state. Unchecking stores false instead of removing the
	 * entry, so readers must test the value; positions index into sites.
	 */
	Map<Integer, Boolean> checkedItems;
    Bundle passthrough;
	
	/**
	 * Synced calendars and contacts go before the site record and its data, and the reload then
	 * drops the row from the list.
	 */
	private void deleteSite(int siteId) {
		SyncedCalendarFragment.deleteCalendars(siteId);
		ContactsSyncManagementFragment.deleteSyncedItem(siteId);
		SiteDatabase.getInstance().deleteSite(siteId);
		DataManager.getInstance().deleteSiteData(siteId);
		this.reloadSites();
	}
	
	private void openAddSite() {
		Bundle args = new Bundle();
		startFragment(this, AddSiteFragment.class.getName(), args);
	}
	
	/**
	 * Attaches the same items getSelectedBookmarks builds straight to nodeContainer; false entries
	 * are skipped.
	 */
	private void addCheckedToFavourites() {
		for (Map.Entry<Integer, Boolean> mapping : this.checkedItems.entrySet()) {
            boolean isChecked = mapping.getValue().booleanValue();
            SiteDatabase.getInstance();
            if (isChecked) {
                int sitePosition = mapping.getKey().intValue();
                SiteConnection connection = (SiteConnection) this.sites.get(sitePosition);
                attachItem(new SimpleItem(0, connection.title, "", connection.id, connection.url, 0), this.nodeContainer);
            }
        }
	}
	
	/**
	 * Used by the options menu and by confirmation 35; opens AddSiteFragment with empty args.
	 */
	final void addSite() {
		openAddSite();
	}
	
	final void openSettingsFragment() {
		Bundle args = new Bundle();
		startFragment(this, SyncFragment.class.getName(), args);
	}
	
	/**
	 * Needs adapter set by onActivityCreated; it swaps the list the adapter reads and redraws.
	 * checkedItems is left as it is.
	 */
	private void reloadSites() {
		this.sites = SiteDatabase.getInstance().getSites(-1);
	    this.adapter.notifyDataSetChanged();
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
		// Stops any site load still running from connectToSite or a login callback.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * dismissAllowingStateLoss lets this work after state is saved. createDialog calls it first,
	 * so one task id never shows two dialogs.
	 */
	public void updateDialog(int taskId) {
	    String tag = Integer.toString(taskId);
	    android.support.v4.app.FragmentManager manager = getFragmentManager();
	    if (manager != null) {
	            android.support.v4.app.DialogFragment fragment = (android.support.v4.app.DialogFragment) manager.findFragmentByTag(tag);
	            if (fragment != null) {
					fragment.dismissAllowingStateLoss();
	            }
	    }
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.app_name);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the full list gets a context menu. Positions at or past sites.size() are the
		// data-sync row, and a site id of -1 gets no items. The group id is pageIndex, which
		// onContextItemSelected checks.
		if (this.mode == 0) {
			AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = minfo.position;
			if (position < this.sites.size() && this.sites.get(position).id != -1) {
				menu.add(this.pageIndex, 21, 0,  R.string.edit);
                if (MyApp.isFeatureEnabled()) {
					menu.add(this.pageIndex, 19, 0,  R.string.add_to_favourites);
                }
				menu.add(this.pageIndex, 22, 0,  getString(R.string.delete));
			}
		}
	}

	@Override
	public void setupActionBar() {
		super.setupActionBar();
		// The cast requires an AppCompatActivity host; the Up arrow is hidden on this list.
		android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
	    if (ab != null) {
	        ab.setDisplayHomeAsUpEnabled(false);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.login_fragment, container, false);
		if (this.mode != 0) {
			// INVISIBLE keeps the button's space in the layout while hiding it outside mode 0.
			this.rootView.findViewById(R.id.btnAddSite).setVisibility(View.INVISIBLE);
		}
		return this.rootView;		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    // Temp files are pruned only when storage is writable; old logs are pruned either way.
	    if (MyApp.storageWritable) {
			FileUtils.deleteFilesOlderThan(MyApp.getTempDir(), 5);
			FileUtils.deleteFilesOlderThan(getContext(), 5);
	    }
	    AppLog.deleteOldLogs();
	    this.listView = (ListView) this.rootView.findViewById(android.R.id.list);
		TextView emptyTextView = (TextView) this.rootView.findViewById(android.R.id.empty);
		this.listView.setEmptyView(emptyTextView);
		this.listView.setOnItemClickListener(new ListItemClickListener(this));
		setupListView(this.listView);
	    setHasOptionsMenu(true);
        // sites and checkedItems must exist before setAdapter, since getCount and getView read
        // them.
        this.sites = SiteDatabase.getInstance().getSites(-1);
        this.checkedItems = new HashMap<>();
		this.adapter = new SiteListAdapter(); 
		this.listView.setAdapter(this.adapter);
		((Button) this.rootView.findViewById(R.id.btnAddSite)).setOnClickListener(new ActionClickListener(this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// getArguments must be non-null. CopyToUri is kept so it can be forwarded when a site
		// opens.
		this.mode = args.getInt("mode");
        this.passthrough = args.getBundle("passthrough");
		this.copyToUris = args.getParcelableArrayList("CopyToUri");
	}
	
	@Override
	public void onTaskStarted(int taskId) {
		Bundle params = new Bundle();
	    switch (taskId) {
	    // Task 41 shows the connecting dialog as fragment 200. onTaskFinished removes it, and
	    // declining it in onDeclined cancels the load.
	    case 41:
			params.putString("message", getString(R.string.connecting));
			createDialogFragment(null, 200);
	    	break;
	    }
	}
	
	public void connectToSite(SiteConnection site) {
        if (FileUtils.isNetworkAvailable()) {
            int authMode = site.authMode;
            Bundle args;
            // authMode 4 and 5 first open a login fragment; the login callbacks below start task
            // 41 once they hold a cookie. Other modes load site info at once.
            if (authMode == 4) {
                args = new Bundle();
                args.putParcelable("Site", site);
                startFragment(this, WebLoginFragment.class.getName(), args);
            } else if (authMode == 5) {
                args = new Bundle();
                args.putParcelable("Site", site);
                startFragment(this, ProxyLoginFragment.class.getName(), args);
            } else {
                this.loadTask = new SyncTask(41, this, new SiteInfoTask(site));
                this.loadTask.execute(new Void[0]);
            }
        } else {
            // Without a network only a message is shown and no task starts.
            showMessageDialog("", getString(R.string.no_network_connection));
        }
	}
	
	@Override
	public void onTaskFinished(int taskId, Runnable task, Boolean cancelled) {
		// The cast runs before the cancelled check, so task must be a SiteInfoTask even when
		// cancelled.
		SiteInfoTask connectTask = (SiteInfoTask) task;
		if (!cancelled) {
		    switch(taskId) {
		    case 41: 
				removeFragment(200);
				SiteConnection site = connectTask.connection;
				SiteInfo info = connectTask.siteInfo;
				// Only status 200 with no error opens the site; anything else goes to
				// showConnectionError.
				if (info.statusCode == 200 && info.error == null) {
					int sharePointVersion = 0;
					// The major version is the text before the first dot, so "15.0.4420" gives 15;
					// an empty version leaves 0. Both the full string and the major number are
					// saved on the site.
					if (!StringUtils.isEmpty(info.version)) {
					    String[] versionParts = StringUtils.split(info.version, '.');
					    sharePointVersion = Integer.parseInt(versionParts[0]);
					}
					SiteDatabase.getInstance().setFullSharePointVersion(info.version, site.id);
					SiteDatabase.getInstance().setSharePointVersion(sharePointVersion, site.id);
					Bundle args = new Bundle();
					args.putInt("view_page_index", this.pageIndex);
					args.putInt("mode", this.mode);
					args.putParcelableArrayList("CopyToUri", this.copyToUris);
					args.putParcelable("Site", site);
					args.putParcelable("SPSite", new SubWeb(info.title, site.url));
			    	args.putParcelable("node_container", this.nodeContainer);
					args.putString("full_sharepoint_version", info.version);
			    	// In mode 4 the target fragment goes along to SiteContentsFragment; other
			    	// modes pass none.
			    	openFragment(this.mode == 4 ? getTargetFragment() : null, SiteContentsFragment.class.getName(), args, "fragment_above_root");
				} else {
					this.showConnectionError(connectTask);	
				}
		    	break;
		    }
		}
	}
	
	@Override
	public List<BookmarkNode> getSelectedBookmarks() {
		List<BookmarkNode> selectedItems = new ArrayList<>();
		// One SimpleItem is made per true entry, in HashMap order rather than list order.
		for (Map.Entry<Integer, Boolean> mapping : this.checkedItems.entrySet()) {
            boolean isChecked = mapping.getValue().booleanValue();
            SiteDatabase.getInstance();
            if (isChecked) {
                int sitePosition = mapping.getKey().intValue();
                SiteConnection connection = (SiteConnection) this.sites.get(sitePosition);
                selectedItems.add(new SimpleItem(0, connection.title, "", connection.id, connection.url, 0));
            }
        }
		return selectedItems;
	}
	
	public android.support.v4.app.DialogFragment createDialog(int taskId, Bundle params) {
	    MessageDialogFragment confirmDialog = null;
	    android.support.v4.app.DialogFragment fragment;
	    String tag;
		try {
			tag = Integer.toString(taskId);
			// Ids 1, 10, 15 and 35 return their new dialog with this fragment as target and the id
			// as request code. Id 5 returns the message dialog, and unknown ids return null. If
			// show throws IllegalStateException, confirmDialog is returned, which is null unless
			// case 5 had set it.
			updateDialog(taskId);
		    switch(taskId) {
		    case 1: 
		    	fragment = ProgressDialogFragment.newInstance(params);
		    	fragment.show(getFragmentManager(), tag);
				// If setting the target throws here, the progress dialog is still returned, just
				// without a target.
				try {
					fragment.setTargetFragment(this, 1);				
				} catch (IllegalStateException ex) {
					// ignored
				}
		    	return fragment;
		    case 5:
		    	confirmDialog = MessageDialogFragment.newInstance(params.getString("title"), params.getString("message"));
		    	confirmDialog.show(getFragmentManager(), tag);
		    	break;
		    case 10:
			    int siteId = params.getInt("site_id");
			    boolean hasCalendars = SyncedCalendarStore.getInstance().hasSite(siteId);
			    boolean hasContacts = SyncedContactsStore.getInstance().hasContactsForSite(siteId);
				String title = getString(R.string.confirm_delete_site_title);
				// The warning replaces the usual body when calendars or contacts exist for the
				// site, since deleteSite removes both.
				String message = (hasCalendars || hasContacts) ? "This site has synced calendars and contacts. They will be deleted from your device." : getString(R.string.confirm_delete_site_body);
				String okButtonText = getString(R.string.delete);
				fragment = ConfirmDialogFragment.newInstance(title, message, getString(R.string.cancel), okButtonText, params);
				fragment.show(getFragmentManager(), tag);
				fragment.setTargetFragment(this, 10);
		    	return fragment;
		    case 15: 
				fragment = PasswordDialogFragment.newInstance(getString(R.string.password), getString(R.string.enter_password), getString(R.string.cancel), getString(R.string.Login), true, null, params);
				fragment.show(getFragmentManager(), tag);
				fragment.setTargetFragment(this, 15);
		    	return fragment;
		    case 35:
				fragment = ConfirmDialogFragment.newInstance("Define a site.", "Please define a SharePoint site.", getString(R.string.cancel), "Define site", params);
				fragment.show(getFragmentManager(), tag);
				fragment.setTargetFragment(this, 35);
		    	return fragment;
		    }
		} catch (IllegalStateException ex) {
			return confirmDialog;
		}
		return confirmDialog;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from another page's menu carry a different group id and are left for that page.
		if (item.getGroupId() != this.pageIndex) {
			return false;
		}
		AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		View targetView = minfo.targetView;
		SiteConnection connection = (SiteConnection) this.sites.get(minfo.position);
		int siteId = connection.id;
		Bundle params;
		switch (item.getItemId()) {
		case 19:
            AddToFavouritesDialogFragment fragment = AddToFavouritesDialogFragment.newInstance(new SimpleItem(0, connection.title, "", connection.id, connection.url, 0));
            fragment.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
            fragment.setTargetFragment(this, 0);
  			fragment.show(getFragmentManager(), "add_to_favourites_dialog");
            return true;
		case 20:
			connectToSite(connection);
			return true;
		case 21:
			editSite(connection);
			return true;
		case 22:
        	params = new Bundle();
			params.putInt("site_id", siteId);
			// Deletion first asks for confirmation; the site is deleted from the onConfirmed
			// callback for task 10.
			createDialog(10, params);
			return true;
		}
        return super.onContextItemSelected(item);
	}			

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Mode 1 gets a single Cancel action with id 0, and flag 2 asks for it always to show as
		// an action.
		if (this.mode == 0) {
			inflater.inflate(R.menu.login_fragment_options_menu, menu);
		} else if (this.mode == 1) {
	        menu.add(0, 0, 0, R.string.cancel).setShowAsActionFlags(2);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.mode == 0) {
			switch (item.getItemId()) {
			case R.id.add_site:
				addSite();
				return true;
			case R.id.feedback:
				startActivity(FileUtils.createEmailIntent(null, "SPConnect Feedback", "", "feedback@mail.example"));
				return true;
			case R.id.settings:
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(intent);
				return true;
			case R.id.version:
				showMessageDialog(getString(R.string.version), String.format(getString(R.string.app_version) + ": %s", "1.15"));
				return true;
			}
		} else if (this.mode == 2) {
            // Id 0 saves checked sites to favourites before returning to start_favourite_fragment;
            // id 1 returns without saving.
            if (item.getItemId()==0) {
                addCheckedToFavourites();
                popBackStack("start_favourite_fragment");
                return true;
            } else if (item.getItemId()==1) {
                popBackStack("start_favourite_fragment");
                return true;
            }
		} else {
            // Id 0 here is the Cancel action from mode 1 and closes the activity.
            if (item.getItemId()==0) {
                getActivity().finish();
                return true;
            }		
		}
        return super.onOptionsItemSelected(item);
	}

	//callback
	@Override
	public void onDeclined(Bundle params, int taskId) {
		switch(taskId) {
		// Declining the connecting dialog cancels the running site load and clears the reference,
		// so onDetach won't cancel it again.
		case 200:
			if (this.loadTask != null) {
				this.loadTask.cancel(true);
				this.loadTask = null;
			}
			break;
		}
	}

	//callback
	@Override
	public void onSiteSaved(SiteConnection connection) {
	    reloadSites();
	}

	@Override
	public void onSiteEditCancelled() {
	}
	
	@Override
	public void onLoginComplete(SiteConnection connection, Map<String, String> cookies, Parcelable siteInfo) {
		// Only FedAuth and rtFa are kept. Without a FedAuth value no load starts and nothing else
		// happens.
		for (Map.Entry<String, String> mapping : cookies.entrySet()) {
            String cookie = mapping.getKey();
            String value = mapping.getValue();
            if (StringUtils.equals(cookie, "FedAuth")) {
                connection.fedAuthCookie = value;
            } else if (StringUtils.equals(cookie, "rtFa")) {
                connection.rtFaCookie = value;
            }
        }
		if (!StringUtils.isEmpty(connection.fedAuthCookie)) {
			this.loadTask = new SyncTask(41, this, new SiteInfoTask(connection));
			this.loadTask.execute(new Void[0]);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				
	}

	//Confirm callback
	@Override
	public void onConfirmed(Bundle params, int taskId) {
		// 10 deletes the site in params, 35 opens add-site, 15 reconnects with the entered
		// password and 28 opens settings; other ids do nothing.
		if (taskId == 10) {
            deleteSite(params.getInt("site_id"));
		} else if (taskId == 35) {
			addSite();
		} else if (taskId == 15) {
            SiteConnection original = (SiteConnection) params.getParcelable("site");
			// The password goes on a new SiteConnection built from the one in params, and that new
			// one is used to connect.
			SiteConnection site = new SiteConnection(original);
			site.password = params.getString("password");
			connectToSite(site);
		} else if (taskId == 28) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
		}
	}

	@Override
	public void onCredentialsCaptured(SiteConnection connection, Map<String, String> cookies) {
		for (Map.Entry<String, String> mapping : cookies.entrySet()) {
            String cookie = mapping.getKey();
            String value = mapping.getValue();
            // The EdgeAccessCookie value is stored in fedAuthCookie, so the same non-empty check
            // and task 41 path apply as for web login.
            if (StringUtils.equals(cookie, "EdgeAccessCookie")) {
                connection.fedAuthCookie = value;
            }
        }
		if (!StringUtils.isEmpty(connection.fedAuthCookie)) {
			this.loadTask = new SyncTask(41, this, new SiteInfoTask(connection));
			this.loadTask.execute(new Void[0]);
		}		
	}
	
	/**
	 * When AddSiteFragment reports back through onSiteSaved, the list is reloaded.
	 */
	public void editSite(SiteConnection site) {
		Bundle args = new Bundle();
		args.putParcelable("Site", site);
		startFragment(this, AddSiteFragment.class.getName(), args);
	}

	@Override
	public void onBookmarkAdded(BookmarkNode node, BookmarkFolder folder) {
		// A null node or folder adds nothing.
		if (node != null && folder != null) {
			attachItem(node, folder);
		}
	}
	
	class SiteListAdapter extends BaseAdapter {
		// the owning fragment, for listeners created by this adapter
		final SiteListFragment fragment = SiteListFragment.this;

		public SiteListAdapter() {
			
		}
		
		@Override
		public int getCount() {
			// Mode 0 adds a trailing data-sync row unless there are no sites: 3 sites give 4 rows,
			// while 0 give 0 so the empty view shows.
			if (SiteListFragment.this.mode == 0) {
    			return SiteListFragment.this.sites.size()==0?0:SiteListFragment.this.sites.size()+1;
			} else {
				return SiteListFragment.this.sites.size();
			}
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled, so each branch below sets the icon, text and both visibilities
			// again.
			if (view == null) {
		        LayoutInflater inflater = SiteListFragment.this.getActivity().getLayoutInflater();
	            view = inflater.inflate(R.layout.site_listitem_row, parent, false);
			}
	        ImageView imgDocType = (ImageView) view.findViewById(R.id.imgDocType);
			TextView txtSite = (TextView) view.findViewById(R.id.txtSite);
			ImageView imgContextMenu = (ImageView) view.findViewById(R.id.imgContextMenu);
			CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
			// CheckBoxClickListener reads this tag as the site position.
			cb.setTag(position);
			if (SiteListFragment.this.mode == 0) {
				int locationCount = SiteListFragment.this.sites.size();
				if (locationCount > 0) {
					// The row after the last site is the data-sync row, with no menu icon or
					// checkbox.
					if (position == locationCount) {
						imgDocType.setImageResource(R.drawable.ic_sync_green_700_36dp);
						txtSite.setText(R.string.data_sync);
						imgContextMenu.setVisibility(View.GONE);
						cb.setVisibility(View.GONE);
					} else {
						imgDocType.setImageResource(R.drawable.site);
						SiteConnection site = SiteListFragment.this.sites.get(position);
						txtSite.setText(site.title);
						imgContextMenu.setVisibility(View.VISIBLE);
						cb.setVisibility(View.GONE);
			    		SiteListFragment.this.getActivity().registerForContextMenu(imgContextMenu);
						imgContextMenu.setOnClickListener(new ContextMenuClickListener(this));
					}
				}
			} else if (SiteListFragment.this.mode == 2) {
				imgDocType.setImageResource(R.drawable.site);
				SiteConnection site = SiteListFragment.this.sites.get(position);
				txtSite.setText(site.title);
				imgContextMenu.setVisibility(View.GONE);
				cb.setVisibility(View.VISIBLE);
				// The checkbox is restored from checkedItems, since a recycled row would otherwise
				// keep another position's state.
				Boolean checked = SiteListFragment.this.checkedItems.get(position);
				cb.setChecked(checked!=null && checked.booleanValue());
				cb.setOnClickListener(new CheckBoxClickListener(this));
			} else {
				imgDocType.setImageResource(R.drawable.site);
				SiteConnection site = SiteListFragment.this.sites.get(position);
				txtSite.setText(site.title);
				imgContextMenu.setVisibility(View.GONE);
				cb.setVisibility(View.GONE);
			}
    		// The tint is applied to every row, whatever the mode.
    		imgDocType.setColorFilter(FileUtils.getIconTint(getContext()));
			return view;
		}
	}	
}
