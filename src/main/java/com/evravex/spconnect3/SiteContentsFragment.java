/*
 * Shows one site's subsites, libraries and lists in sections on page 0 of a ViewSwitcher and
 * search results on page 1, and runs the downloads, copies, exports and bookmarks started from
 * those rows. Every background job is wrapped in a SyncTask with a task id: onTaskStarted shows a
 * progress dialog for the ids it knows, and onTaskFinished dismisses it and routes the result by
 * id to a handle method. A menu id chosen on a search result travels through an ItemLoadTask into
 * performDocumentAction, and a download's post-task id travels through FileDownloadTask into
 * handleDownloadResult. Hidden sites and lists are kept in SiteContentsVisibilityCache under the
 * site id and site url. updateSections rebuilds the adapter and the checked array whenever the
 * loaded contents or the hidden sets change.
 */
package com.evravex.spconnect3;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import com.evravex.spconnect3.bookmarks.BookmarkFolder;
import com.evravex.spconnect3.bookmarks.BookmarkNode;
import com.evravex.spconnect3.bookmarks.ListBookmark;
import com.evravex.spconnect3.bookmarks.SimpleItem;
import com.evravex.spconnect3.bookmarks.SiteBookmark;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The dialogs, tasks and child fragments this class opens report back through these interfaces,
 * mostly after setTargetFragment points them at this fragment.
 */
public class SiteContentsFragment extends BaseFragment 
implements SyncTask.TaskListener, ConfirmDialogFragment.ConfirmCallback, PropertiesFragment.PropertiesHost,
FolderPickerDialogFragment.FileSelectedListener, AddFavouritesDialogFragment.BookmarkProvider,
AddToFavouritesDialogFragment.OnBookmarkAddedListener, DownloadFilesFragment.DownloadFilesListener {

	View rootView;
	SiteConnection site;
	/**
	 * Display mode from the arguments. Mode 0 shows row menu buttons and the site options menu, 2
	 * shows selection checkboxes, 1 adds a Cancel action that finishes the activity, and 4 makes
	 * openList start the next fragment from the target fragment.
	 */
	int mode;
	ListView listView;
	/**
	 * Backing list of searchAdapter; handleSearchResults changes it in place so the adapter sees
	 * each update.
	 */
	List<SearchResultItem> searchResults;
	private ViewSwitcher viewSwitcher;
	private ListView searchListView;
	/**
	 * Tick state for mode 2, indexed [section][position], where section 0 is sites, 1 libraries
	 * and 2 lists. updateSections creates it again at the size of the filtered lists, so each
	 * rebuild clears every tick.
	 */
	boolean[][] checked;
	SubWeb spSite;
	/**
	 * Keyed by each list's rootFolder rather than its title, in server order; it is handed to
	 * ItemLoadTask for search result actions.
	 */
	HashMap<String, ListInfo> listsByTitle;
	/**
	 * Last loaded contents: secondaryItems are subwebs and primaryItems are lists. It stays null
	 * until the first successful load, and onStop checks it to decide whether a reload is due.
	 */
	private SearchResults siteContents;
	private SiteContentsFragment.SearchResultAdapter searchAdapter;
	private List<SubWeb> sites;
	private List<ListInfo> libraries, lists;

	// Hidden subsites and lists 
	private SiteContentsVisibilityCache hiddenStore;
	/**
	 * hiddenSites is read from the store's visible-user set and holds subsite urls; hiddenLists is
	 * read from its hidden-user set and holds list root folders. Both are read again after every
	 * change to the store.
	 */
	private List<String> hiddenSites, hiddenLists;
	/**
	 * Filled by showHiddenItems as display title to subsite url or list root folder, so titles
	 * picked in the dialog can be mapped back to keys. When two hidden items share a title, only
	 * the last one put is kept.
	 */
	private HashMap<String, String> hiddenTitles;

	private SectionedAdapter sectionedAdapter = null;

	/**
	 * Task most recently started; onStop cancels it and onTaskFinished clears it.
	 */
	SyncTask currentTask = null;

	/**
	 * True until onActivityCreated first runs on this instance. Later view recreations rebuild
	 * from siteContents instead of loading again.
	 */
	private boolean firstLoad = true;
	/**
	 * Set by onStop when a load was cancelled before any contents arrived, and read by onStart.
	 */
	private boolean siteLoadCanceled = false;

	/**
	 * handleSearchResults clears searchResults only while this is 1, and after each batch it adds
	 * the number of returned items to this value.
	 */
	int searchPage = 1;
	/**
	 * ViewSwitcher child to restore when the view is recreated: 0 for contents, 1 for search
	 * results.
	 */
	private int displayedPage = 0;

	private int displayedChild () {
		return viewSwitcher.getDisplayedChild();
	}

	/**
	 * Caches a search row's views: each getter calls findViewById on its first call and keeps the
	 * result, so a recycled row does each lookup once.
	 */
	private static class SearchResultHolder {

		ImageView typeIcon = null;
		TextView nameView = null;
		TextView modifiedView = null;
		TextView sizeView = null;
		TextView summaryView = null;
		ImageView menuButton = null;

		View rowView;
		SearchResultHolder (View v) {
			rowView = v;
		}

		ImageView getMenuButton () {
			if (menuButton == null)
				menuButton = (ImageView) rowView.findViewById(R.id.imgContextMenu);
			return menuButton;
		}

		ImageView getTypeIcon () {
			if (typeIcon == null) 
				typeIcon = (ImageView) rowView.findViewById(R.id.imgDocType);

			return typeIcon;
		}

		TextView getSizeView () {
			if (sizeView == null)
				sizeView = (TextView) rowView.findViewById(R.id.txtFilesize);

			return sizeView;
		}

		TextView getNameView () {
			if (nameView == null)
				nameView = (TextView) rowView.findViewById(R.id.txtFilename);
			return nameView;
		}

		TextView getModifiedView () {
			if (modifiedView == null)
				modifiedView = (TextView) rowView.findViewById(R.id.txtModifiedTime);

			return modifiedView;
		}

		TextView getSummaryView () {
			if (summaryView == null)
				summaryView = (TextView) rowView.findViewById(R.id.txtSearchSummay);

			return summaryView;
		}
	}

	/**
	 * Clears this site's cached table rows before reloading. It passes true for the DataLoader
	 * flag that the first load derives from useCache and Wifi state. Task id 18 makes
	 * onTaskStarted show progress and onTaskFinished route the result to handleSiteResult.
	 */
	private void refreshSiteContents () {
		DataManager.getInstance().clearSiteTable(site.id);
		currentTask = new SyncTask(18, this, 
				new DataLoader (site, spSite.url, true));		
		currentTask.execute();
	}

	/**
	 * Rebuilds the three sections from siteContents with hidden items left out, then installs a
	 * new SectionedAdapter and a fresh checked array. It does nothing until contents with
	 * primaryItems have loaded.
	 */
	private void updateSections () {
		if (siteContents != null && siteContents.primaryItems != null) {

			libraries = new ArrayList<ListInfo>();
			lists = new ArrayList<ListInfo>();
			sites = new ArrayList<SubWeb>();
			// A null hidden set hides nothing. Subsites are matched by url and lists by
			// rootFolder.
			for (SubWeb subweb : siteContents.secondaryItems)
				if (hiddenSites == null || ! hiddenSites.contains(subweb.url)) 
					sites.add(subweb);

			for (ListInfo l : siteContents.primaryItems) 
				if (hiddenLists == null || ! hiddenLists.contains(l.rootFolder))
					switch (l.templateId)  {
					case 101 :
					case 109 : 
					case 119 : 
					case 700 :
					case 850 : 
					case 851 :
						libraries.add(l);
						break;

					case 100 :
					case 103 :
					case 104 :
					case 105 :
					case 106 :
					case 107 :
					case 108 :
					case 120 :
					case 150 :
					case 171 :
					case 301 :
					case 302 :
					case 303 :
					case 1100 :
						lists.add(l);
						break;
					default :
						// other templates are not shown
						break;
					}
			sectionedAdapter = new SectionedAdapter(getActivity ());
			// Only non-empty groups get a header, so a sub-adapter's place in the SectionedAdapter
			// can differ from the fixed 0, 1 or 2 it carries as its checked index.
			if (sites.size() > 0) {
				sectionedAdapter.addSection(getString(R.string.sites), 
						new SiteAdapter (getActivity(), R.layout.sp_list_row, sites, 0));
			}
			if (libraries.size() > 0) {
				sectionedAdapter.addSection(getString(R.string.libraries), 
						new SpListAdapter (getActivity(), R.layout.sp_list_row, libraries, 1));
			}
			if (lists.size() > 0) {
				sectionedAdapter.addSection(getString(R.string.lists), new SpListAdapter 
						(getActivity(), R.layout.sp_list_row, lists, 2));
			}

			// Each row is sized from its filtered list, so a checkbox position indexes straight
			// into sites, libraries or lists.
			checked = new boolean[3][];
			checked[0] = new boolean [sites.size()];
			checked[1] = new boolean [libraries.size()];
			checked[2] = new boolean [lists.size()];
			listView.setAdapter(sectionedAdapter);

		}
	}

	//show hidden sites and lists
	private void showHiddenItems () {
		// Collects every hidden subsite and list that is still in siteContents, records each
		// title-to-key pair in hiddenTitles, and offers the titles in choice dialog 27;
		// onConfirmed then unhides the picked ones. If nothing is hidden, a message is shown
		// instead.
		ArrayList<ChoiceItemsDialogFragment.ChoiceItem> selection = new ArrayList<ChoiceItemsDialogFragment.ChoiceItem>();
		ArrayList<ChoiceItemsDialogFragment.ChoiceItem> choices = new ArrayList<ChoiceItemsDialogFragment.ChoiceItem>();

		hiddenTitles = new HashMap<String, String>();

		if (hiddenSites != null) {
			for (SubWeb subweb: siteContents.secondaryItems)
				if (hiddenSites.contains(subweb.url)) {
					hiddenTitles.put(subweb.title, subweb.url);
					choices.add (new ChoiceItemsDialogFragment.ChoiceItem(subweb.title));
				}
		}

		if (hiddenLists != null) {
			for (ListInfo l: siteContents.primaryItems)
				if (hiddenLists.contains(l.rootFolder)) {
					hiddenTitles.put(l.title, l.rootFolder);
					choices.add (new ChoiceItemsDialogFragment.ChoiceItem(l.title));
				}
		}

		if (choices.size() > 0) {		
			Bundle params = new Bundle();
			Bundle dialogParams = new Bundle ();
			dialogParams.putBundle("params", params);
			dialogParams.putString ("title", getString(R.string.show_hidden));
			// Selection mode 1, no fill-in choice and an empty selection list are passed through
			// createDialog to ChoiceItemsDialogFragment.newInstance, together with the nested
			// params bundle.
			dialogParams.putInt("selection_mode", 1);
			dialogParams.putBoolean("fill_in_choice", false);
			dialogParams.putParcelableArrayList("choices",  choices);
			dialogParams.putParcelableArrayList("selection", selection);

			createDialog(27, dialogParams, 27);
		} else 
			showMessageDialog (getString(R.string.hidden_sites_lists), 
					getString(R.string.no_hidden_sites_lists));
	}

	/**
	 * Row adapter for subsites; section is the checked row index, and updateSections passes 0.
	 */
	class SiteAdapter extends ArrayAdapter<SubWeb> {
		// the owning fragment, for listeners created by this adapter
		final SiteContentsFragment fragment = SiteContentsFragment.this;

		private int section;

		public SiteAdapter (Context ctxt, int rsc, List<SubWeb> list, int section) {
			super (ctxt, rsc, list);
			this.section = section;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup list) {
			// A recycled row is reused as it is, but its tag is reset to the current item on every
			// call, because onContextItemSelected reads the tag from the long-pressed row.
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				v = inflater.inflate(R.layout.sp_list_row, null);				
			} 

			SubWeb l = getItem (position);
			v.setTag(l);

			ImageView imgListType = (ImageView) v.findViewById (R.id.imgListType);
			ImageButton imgContextMenu = (ImageButton) v.findViewById (R.id.imgContextMenu);
			CheckBox checkSite = (CheckBox) v.findViewById(R.id.checkBox1);

			// Mode 0 shows the menu button. Mode 2 swaps it for a checkbox whose ListPosition tag
			// tells the click listener which checked cell to flip. Any other mode shows neither.
			if (mode == 0) {
				imgContextMenu.setVisibility(View.VISIBLE);
				checkSite.setVisibility(View.GONE);
				imgContextMenu.setOnClickListener(new SubsiteContextMenuListener(this));
			} else if (mode == 2) {
				imgContextMenu.setVisibility(View.GONE);
				checkSite.setVisibility(View.VISIBLE);
				checkSite.setTag(new ListPosition (section, position));
				checkSite.setChecked (checked [section][position]);
				checkSite.setOnClickListener (new SubsiteCheckBoxClickListener(this));
			} else {
				imgContextMenu.setVisibility(View.GONE);
				checkSite.setVisibility(View.GONE);
			}

			TextView txtListname = (TextView) v.findViewById (R.id.txtListname);
			TextView txtNumItems = (TextView) v.findViewById (R.id.txtNumItems);

			try {
				// Subsites have no count, so the text is cleared and a recycled row shows no stale
				// number.
				txtNumItems.setText("");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				txtListname.setText(l.title);
			} catch (Exception ex) {

			}

			imgListType.setImageResource(R.drawable.sub_site);
			return v;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}
	}

	/**
	 * Row adapter for libraries (section 1) or lists (section 2); the section passed in must match
	 * the checked row that was sized for the same list.
	 */
	class SpListAdapter extends ArrayAdapter<ListInfo> {
		// the owning fragment, for listeners created by this adapter
		final SiteContentsFragment fragment = SiteContentsFragment.this;

		private int section;

		public SpListAdapter (Context ctxt, int rsc, List<ListInfo> list, int section) {
			super (ctxt, rsc, list);
			this.section = section;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup list) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				v = inflater.inflate(R.layout.sp_list_row, null);				
			} 

			ListInfo l = getItem (position);
			v.setTag(l);

			ImageView imgListType = (ImageView) v.findViewById (R.id.imgListType);
			ImageView imgContextMenu = (ImageView) v.findViewById (R.id.imgContextMenu);
			CheckBox checkSite = (CheckBox) v.findViewById(R.id.checkBox1);

			if (mode == 0) {
				imgContextMenu.setVisibility(View.VISIBLE);
				checkSite.setVisibility(View.GONE);
				// Besides its click listener, the menu button is registered with the activity for
				// context menus.
				getActivity().registerForContextMenu(imgContextMenu);
				imgContextMenu.setOnClickListener(new ListContextMenuListener (this));
			} else if (mode == 2) {
				imgContextMenu.setVisibility(View.GONE);
				checkSite.setVisibility(View.VISIBLE);
				checkSite.setTag(new ListPosition (section, position));
				checkSite.setChecked (checked [section][position]);
				checkSite.setOnClickListener (new SpListCheckBoxClickListener(this));

			} else {
				imgContextMenu.setVisibility(View.GONE);
				checkSite.setVisibility(View.GONE);
			}

			TextView txtListname = (TextView) v.findViewById (R.id.txtListname);
			TextView txtNumItems = (TextView) v.findViewById (R.id.txtNumItems);

			try {
				// Shows itemLimit in parentheses; for example, 250 is shown as "(250)".
				txtNumItems.setText("(" + l.itemLimit + ")");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				txtListname.setText(l.title);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The icon comes from the list's template id.
			imgListType.setImageResource(DocumentUtils.getLargeListIconResource  (l.templateId));
			return v;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}
	}

	@Override
	public void onStart() {
		// Restarts the site load only when onStop cancelled it before any contents arrived. It
		// uses the cache when MyApp.useCache is set and Wifi is not connected.
		super.onStart();
		if (siteLoadCanceled) {
			siteLoadCanceled = false;
			currentTask = new SyncTask (18, this,
					new DataLoader (site, spSite.url, MyApp.useCache && ! FileUtils.isWifiConnected()));
			currentTask.execute();
		}
	}

	@Override 
	public void onResume() {
		super.onResume ();

	}

	@Override
	public void onStop () {
		super.onStop ();
		// Stopping cancels the running task; onTaskFinished then ignores its result. A load of
		// contents not yet shown is made again in onStart.
		if (currentTask != null) {
			currentTask.cancel(true);
			siteLoadCanceled = siteContents == null;
		}
	}

	@Override
	public void onPause () {
		super.onPause();
	}

	@Override
	public void onDestroy () {
		super.onDestroy();
	}

	@Override
	public void onDetach () {
		super.onDetach();
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
	}

	@Override
	public String getTitle () {
		// The site's title is used as this page's title.
		return spSite.title;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Items go into group pageIndex so that onContextItemSelected can ignore menus raised by
		// other pages. Page 0 offers add to favourites (only when the feature is enabled), save to
		// local store, and hide.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (mode == 0) {
			if (displayedChild () == 0) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				Log.v("SiteContentsFragment", "position = " + info.position);
				if (MyApp.isFeatureEnabled()) 
					menu.add (pageIndex, 19, 0, R.string.add_to_favourites);
				menu.add (pageIndex, 35, 0, 
						getString(R.string.save_local_store));
				menu.add (pageIndex, 18, 0, R.string.hide);
			} else if (displayedChild() == 1) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// info.position indexes searchResults directly, because searchListView's adapter
				// wraps that same list.
				SearchResultItem item = searchResults.get(info.position);

				// Save, copy and email actions are offered only for documents; properties and
				// go-to-location are offered for every result.
				if (item.isDocument) {
					menu.add(pageIndex, 2, 0,
							R.string.save_local_store);
					menu.add(pageIndex, 3, 0, R.string.save_local_folder);
					menu.add(pageIndex, 10, 0,
							R.string.email_file);
					menu.add(pageIndex, 11, 0, R.string.email_file_link);		
				}

				menu.add(pageIndex, 8, 0, R.string.view_properties);
				menu.add(pageIndex, 17, 0, R.string.go_to_location);

			}
		}
	}

	/**
	 * Adds the url to the store set that onCreate reads as hiddenSites, then rebuilds, so the
	 * subsite drops out of the list; menu item 18 uses this for subsite rows.
	 */
	private void addFavourite (String url) {
		hiddenStore.addVisibleUser(site.id, spSite.url, url);
		hiddenSites = hiddenStore.getVisibleUsers(site.id, spSite.url);
		updateSections();
	}

	/**
	 * The switcher has two children, so one showNext always moves to the other; pageNum is
	 * expected to be 0 or 1. The page is remembered so it can be shown again after the view is
	 * recreated.
	 */
	void showPage (int pageNum) {
		if (viewSwitcher.getDisplayedChild() != pageNum)
			viewSwitcher.showNext();

		this.displayedPage = pageNum;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		// Requires the Site and SPSite arguments. The hidden sets are loaded here so the first
		// updateSections can filter with them.
		super.onCreate(savedInstanceState);
		firstLoad = true;
		Bundle args = getArguments ();
		mode = args.getInt("mode");
		copyToUris = args.getParcelableArrayList("CopyToUri");
		site = args.getParcelable("Site");
		spSite = args.getParcelable("SPSite");

		hiddenStore = SiteContentsVisibilityCache.getInstance();
		hiddenSites = hiddenStore.getVisibleUsers(site.id, spSite.url);
		hiddenLists = hiddenStore.getHiddenUsers(site.id, spSite.url);

		listsByTitle = new LinkedHashMap<String, ListInfo>();
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Listeners are attached here on every view creation, because onCreateView builds new list
		// views each time.
		listView.setOnItemClickListener(new SiteItemClickListener(this));
		searchListView.setOnItemClickListener(new SiteSearchResultClickListener(this));
		ImageButton btnCloseSearch = (ImageButton) rootView.findViewById(R.id.btnCloseSearch);
		btnCloseSearch.setOnClickListener(new OptionClickListener(this));

		// On first creation, this starts the load and creates the search adapter over
		// searchResults. After a view recreation, it reuses both, rebuilds from the loaded
		// contents and returns to the page that was shown before.
		if (firstLoad) {
			firstLoad = false;
			// Uses the cache only when caching is on and Wifi is not connected.
			boolean cacheMode = MyApp.useCache && ! FileUtils.isWifiConnected();
			currentTask = new SyncTask (18, 
					this, 				
					new DataLoader (site, spSite.url, cacheMode));
			currentTask.execute();
			searchResults = new ArrayList<SearchResultItem>();
			searchAdapter = new SiteContentsFragment.SearchResultAdapter(getActivity (), R.layout.doclib_searchresult_row, searchResults);
			searchListView.setAdapter(searchAdapter);
		} else {
			updateSections();
			searchListView.setAdapter(searchAdapter);
			showPage (displayedPage);

		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Both lists register for context menus, but the empty view applies only to the contents
		// list.
		rootView = inflater.inflate(R.layout.doc_lib_fragment, container, false);
		viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.ViewSwitcher1);
		listView = (ListView) rootView.findViewById(R.id.list1);
		searchListView = (ListView) rootView.findViewById(R.id.list2);

		TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);

		registerForContextMenu (listView);
		registerForContextMenu (searchListView);

		setHasOptionsMenu(true); 

		return rootView;
	}

	@Override
	public List<BookmarkNode> getSelectedBookmarks() {
		List<BookmarkNode> bookmarks = new ArrayList<BookmarkNode>();
		for (int i = 0; i < checked[0].length; i++) {
			if (checked [0][i]) {
				SubWeb w = sites.get(i);
				bookmarks.add(new SimpleItem (0, w.title, "", site.id, w.url, 0));
			}
		}

		for (int i = 0; i < checked[1].length; i++) {
			if (checked [1][i]) {
				ListInfo l = libraries.get(i);
				bookmarks.add(new ListBookmark (0, l.title,  "", site.id,  l.webUrl, l.rootFolder, 
						l.templateId, null, null, -1, 0));
			}
		}

		for (int i = 0; i < checked[2].length; i++) {
			if (checked [2][i]) {
				ListInfo l = lists.get(i);
				bookmarks.add(new ListBookmark (0, l.title,  "", site.id,  l.webUrl, l.rootFolder, 
						l.templateId, l.listId, null, -1, 0));
			}
		}

		return bookmarks;
	}

	@Override
	public DialogFragment createDialog (int taskId, Bundle params, int requestCode) {

		DialogFragment dialog = null;
		String tag = Integer.toString(taskId);
		dismissFragment (taskId);		
		if (taskId == 27) {
			Bundle dialogParams = params.getBundle("params");
			String title = params.getString ("title");
			String okLabel = getString(R.string.ok);
			String cancelLabel = getString(R.string.cancel);
			int selectionMode = params.getInt("selection_mode");
			params.getString("default_value");
			dialog = ChoiceItemsDialogFragment.newInstance(title, selectionMode, 
					params.getBoolean ("fill_in_choice"), 
					params.<ChoiceItemsDialogFragment.ChoiceItem>getParcelableArrayList("choices"), 
					params.<StringPairParcelable>getParcelableArrayList("selection"),
					cancelLabel, 
					okLabel, dialogParams);
			dialog.setTargetFragment(this, requestCode);
			dialog.show(getFragmentManager (), tag);
		} else if (taskId == 6) {

			ListItem l = params.getParcelable("doc_list_item");
			String dir = params.getString("dir");

			String title = getString(R.string.replace_file);
			// The warning names the local folder, taken from the dir entry that the caller put
			// into params.
			String message = String.format(getString(R.string.file_exists_in_local_folder_warning), dir);
			String cancelLabel = getString(R.string.cancel);
			String okLabel = getString (R.string.replace);

			dialog = ConfirmDialogFragment.newInstance(title, message, cancelLabel, okLabel, params);
			dialog.show(getFragmentManager(), tag);
			dialog.setTargetFragment(this, requestCode);

		} else if (taskId == 38) {
			// Confirms an export over a non-Wifi connection; the same params reach onConfirmed
			// under id 38.
			dialog = ConfirmDialogFragment.newInstance(getString(R.string.export_without_wifi_title), getString(R.string.export_without_wifi),
					getString(R.string.cancel), getString(R.string.ok), params);
			dialog.show(getFragmentManager(), tag);
			dialog.setTargetFragment(this, requestCode);
		} else {
			dialog = super.createDialog(taskId, params, requestCode);

		}

		return dialog;

	}

	/**
	 * Adds the list's root folder to the store's hidden-user set, reads that set back and rebuilds
	 * the sections without the list.
	 */
	private void hideList (ListInfo list) {
		hiddenStore.addHiddenUser(site.id, spSite.url, list.rootFolder);
		hiddenLists = hiddenStore.getHiddenUsers(site.id, spSite.url);
		updateSections();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (mode == 0) {

			int itemId = item.getItemId();
			if (itemId == R.id.refresh) {
				refreshSiteContents ();
				return true;
			} else if (itemId == R.id.show_hidden) {
				showHiddenItems ();
				return true;
			} else if (itemId == R.id.version) {
				// The server version is read from the stored site record and shown next to the app
				// version.
				String verStr = SiteDatabase.getInstance().getFullSharePointVersion(site.id);
				String msg =String.format 
						(getString(R.string.sharepoint_version) + ": %s\n" + getString(R.string.app_version) + ": %s", 
								verStr, "1.15");
				showMessageDialog (getString(R.string.version), msg);
				return true;
			}
		} else if (mode == 1) {
			// Item 0 is the Cancel action added by onCreateOptionsMenu in mode 1.
			if (item.getItemId() == 0) { 
				getActivity().finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfirmed (Bundle params, int taskId) {
		// Id 6 repeats the download with confirm set to false, so the existing file is replaced.
		// The bundle holds either a ListItem or a filename and url, and that choice decides which
		// downloader runs.
		if (taskId == 6) {
			ListItem l = params.getParcelable("doc_list_item");
			String dir = params.getString("dir");
			int itemId = params.getInt("post_task");
			if (l != null) {	
				downloadDocument (l, dir, false, itemId);
			} else {
				downloadFile (params.getString("filename"), params.getString("encoded_abs_url"), 
						dir, false, itemId);
			}
		} else if (taskId == 27) {
			ArrayList<StringPairParcelable> selections = params.getParcelableArrayList("selections");

			if (selections != null) {
				for (StringPairParcelable selected:selections) {
					String url = hiddenTitles.get(selected.value);
					// A key found in hiddenSites is removed from the visible-user set; any other
					// key is treated as a list root folder and removed from the hidden-user set.
					// The sections are rebuilt after each selection.
					if (hiddenSites != null && hiddenSites.contains (url)) {
						hiddenStore.removeVisibleUser(site.id, spSite.url, url);
						hiddenSites = hiddenStore.getVisibleUsers(site.id, spSite.url);
					} else { 
						hiddenStore.removeHiddenUser(site.id, spSite.url, url);
						hiddenLists = hiddenStore.getHiddenUsers(site.id, spSite.url);
					}
					updateSections();
				}
			}
		} else if (taskId == 38) {
			// Id 38 starts the export the user confirmed, using the params bundle that exportList
			// built.
			startFragment(this, DownloadFilesFragment.class.getName(), params);
		}
	}

	@Override
	public void onTaskStarted (int taskId) {
		Bundle params = new Bundle();
		// show the progress dialog for background tasks
		if (taskId == 2 || taskId == 12 || taskId == 18 || taskId == 25 || taskId == 34) {
			createDialog(1, params, 0);
		}
	}

	@Override
	public void onTaskFinished (int taskId, Runnable result, Boolean canceledObj) {
		boolean canceled = canceledObj.booleanValue();
		currentTask = null;
		if (canceled)
			return;
		switch (taskId) {
		case 18: {
			dismissFragment(1);
			handleSiteResult ((DataLoader) result, false); 
			break;
		} 
		case 2: 	{
			dismissFragment(1);
			handleDownloadResult ((FileDownloadTask) result);
			break;
		}
		case 12: {
			dismissFragment(1);
			handleSearchResults ((SearchTask) result);
			break;
		}
		case 34 :
			dismissFragment (1);
			handleActionResult ((ItemLoadTask) result);
			break;
		case 25 : {
			dismissFragment(1);
		}
		}
	}

	/**
	 * Status 1 stores the contents, rebuilds listsByTitle from scratch and refreshes the sections.
	 * Status 2 shows an error only while the fragment is attached, because getString needs an
	 * activity. Other statuses change nothing.
	 */
	private void handleSiteResult (DataLoader result, boolean fromCache) {
		if (result.status == 1) {
			siteContents = result.result;
			listsByTitle = new LinkedHashMap<String, ListInfo>();
			for (ListInfo list : siteContents.primaryItems) 
				listsByTitle.put (list.rootFolder, list);
			updateSections();
		} else if (result.status == 2 && getActivity() != null) 
			showMessageDialog (getString(R.string.error_retrieving_site_contents_title), 
					getString (R.string.error_retrieving_site_contents));
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		if (mode == 0) {
			inflater.inflate(R.menu.site_options_menu, menu);
			MenuItem searchItem = menu.findItem(R.id.search);
			SearchView searchView = (SearchView) searchItem.getActionView();
			if (searchView != null) {
				searchView.setIconifiedByDefault(false);
				searchView.setOnQueryTextListener(new SiteSearchQueryListener(this, searchItem));
			}

			if (site != null) {
				if (site.authMode == 4)
					menu.add(0, 1000, 1000, R.string.logout);
			}
		} else if (mode == 1) 
			menu.add(0,  0,  0, "Cancel").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		// Items from another page's context menu are passed back unhandled.
		if (item.getGroupId() != pageIndex)
			return false;

		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (displayedChild() == 0) {			
			int id = item.getItemId();

			// Hide works from the row tag set by the adapters: lists go to hideList, and subsites
			// go to addFavourite, which adds them to hiddenSites.
			if (id == 18) {
				Object tag = adapterMenuInfo.targetView.getTag();
				if (tag != null) {
					if (tag instanceof ListInfo) {
						ListInfo l = (ListInfo) tag;
						hideList (l);
					} else if (tag instanceof SubWeb) {
						addFavourite (((SubWeb) tag).url);
					}
				}
				return true;
			} else if (id == 19) {
				// Builds a bookmark for the row and opens the full-screen add dialog, which
				// reports back through onBookmarkAdded.
				Object tag = adapterMenuInfo.targetView.getTag();
				if (tag != null) {
					SiteBookmark target = null;
					if (tag instanceof ListInfo) {
						ListInfo info = (ListInfo) tag;
						ListTable.getInstance().getViewId(site.id, info.rootFolder);
						
						target = new ListBookmark (0, info.title,  "", site.id,  
								spSite.url, info.rootFolder, info.templateId, null, "", -1, 0);
					} else if (tag instanceof SubWeb) {			
						SubWeb w = (SubWeb) tag;
						target = new SimpleItem (0, w.title, "", site.id, w.url, 0);
					}

					if (target != null) {
						AddToFavouritesDialogFragment dlg2 = AddToFavouritesDialogFragment.newInstance(target);
						dlg2.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
						dlg2.setTargetFragment(this, 0);
						dlg2.show (getFragmentManager(), "add_to_favourites_dialog");
					}
				}

				return true;				
			} else if (id == 35) { 
				// Saving to the local store applies only to list rows, and only while storage is
				// writable.
				Object tag = adapterMenuInfo.targetView.getTag();
				if (tag != null) {
					if (tag instanceof ListInfo) {
						ListInfo l = (ListInfo) tag;
						if (MyApp.storageWritable) {
							exportList(l, MyApp.getLocalStoreDir());
						} else 
							showMessageDialog("", getString(R.string.external_storage_unavailable));
					}
				}
				return true;
			} 
		} else {

			int id = item.getItemId();

			// These ids need the full item first: an ItemLoadTask (task 34) loads it, and the menu
			// id rides along as defaultItemId for handleActionResult.
			if (id == 2
					|| id == 3
					|| id == 8				
					|| id == 17					
					|| id == 10
					|| id == 11
					) {
				SearchResultItem searchItem = searchResults.get(adapterMenuInfo.position);
				currentTask = new SyncTask(34, 
						this, 
						new ItemLoadTask (site, spSite.url, searchItem, listsByTitle, null, true, MyApp.useCache, 
								null, new Integer(item.getItemId())));
				currentTask.execute();
				return true;
			} 
		}

		return super.onContextItemSelected(item);		

	}	

	/**
	 * Starts task 12 for the given page and passes on the site's basic-search setting.
	 */
	void executeSearch (String query, int page) {

		SiteDatabase db = SiteDatabase.getInstance();
		boolean flag = db.isUseBasicSearch(site.id);
		db.getSharePointVersion(site.id);
		currentTask = new SyncTask(12, 
				this, 					 
				new SearchTask (site, spSite.url, null, query, 80, page, flag));

		currentTask.execute();
	}

	private void handleSearchResults (SearchTask task) {

		// On status 1, this switches to page 1 and filters the returned items into searchResults.
		// Web page library items are kept as they are, document library items only when isDocument
		// is set, and all other items only when their path carries an ID query parameter.
		if (task.status == 1) {
			showPage (1);

			List<SearchResultItem> items = task.result._SearchResultItems;
			int numResults = items.size();
			if (searchPage == 1) { 
				searchResults.clear();
			}
			searchPage += numResults;

			for (SearchResultItem item : items) {
				if (StringUtils.equalsIgnoreCase(item.contentClass, "STS_ListItem_WebPageLibrary")) {
					searchResults.add(item);
					continue;
				} else if (StringUtils.equalsIgnoreCase(item.contentClass, "STS_ListItem_DocumentLibrary")) {
					if (item.isDocument)
						searchResults.add(item);
					continue;
				} else {
					// The first ID parameter sets owsId and the item is added once, then the scan
					// stops. Any exception while parsing an item leaves that item out of the
					// results.
					try {
						URI uri = new URI(FileUtils.encodeUrl(item.path));
						List<NameValuePair> pairs = URLEncodedUtils.parse(uri, "UTF-8");
						for (NameValuePair pair : pairs) {
							if (StringUtils.equalsIgnoreCase(pair.getName(), "ID")) {
								item.owsId = pair.getValue();
								if (StringUtils.equalsIgnoreCase (item.contentClass, 
										"STS_ListItem_PictureLibrary")) {
									if (! StringUtils.isEmpty (item.pictureThumbnailUrl) &&
											! StringUtils.isEmpty (item.path)) {
										String uriStr = new URL (item.path).getHost();
										URL url = new URL (item.pictureThumbnailUrl);
										item.pictureThumbnailUrl = new URL (url.getProtocol (), uriStr, url.getPort (),
												url.getFile ()).toString ();
									}
									if (item.path != null) {
										// Rebuilds the path's query with only the ID; for example,
										// .../DispForm.aspx?ID=7&Source=y becomes
										// .../DispForm.aspx?ID=7.
										String basePath = item.path.substring (0, item.path.lastIndexOf ("?"));
										List<NameValuePair> pairs2 = new LinkedList<NameValuePair> ();
										pairs2.add (new BasicNameValuePair ("ID", item.owsId));
										item.path = basePath + "?" + URLEncodedUtils.format (pairs2, "utf-8");
									}
								}
								searchResults.add(item);
								break;
							}
						}
					} catch (Exception ex) {

					}
				}
			}

			// Refreshes the rows and scrolls back to the first result.
			searchAdapter.notifyDataSetChanged();
			searchListView.setSelection(0);
		} 
	}

	/**
	 * Checkbox tag giving the checked cell to toggle: section 0 to 2, and the row position within
	 * that section.
	 */
	static class ListPosition {
		int section;
		int position;

		public ListPosition (int section, int position) {
			this.section = section;
			this.position = position;
		}

		@Override
		public String toString () {
			return String.format("(%d,  %d)",  section, position);
		}
	}

	/**
	 * Read from the CopyToUri argument and passed on by openList.
	 */
	public ArrayList<Uri> copyToUris = null;

	class SearchResultAdapter extends ArrayAdapter<SearchResultItem>{
		// the owning fragment, for listeners created by this adapter
		final SiteContentsFragment fragment = SiteContentsFragment.this;

		private Context context;
		private ImageLoadingListener thumbnailLoader;
		private DisplayImageOptions thumbnailOptions;

		public SearchResultAdapter(Context context, int resourceId, 
				List<SearchResultItem> fileList ) {
			super(context, resourceId, fileList);
			this.context = context;
			thumbnailLoader = new FadeInImageListener();

			// Thumbnails fall back to the pictures icon when the url is empty or the load fails,
			// are cached in memory and on disk, and get the site object as the downloader extra.
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			thumbnailOptions = builder
					.showImageForEmptyUri (R.drawable.pictures)
					.showImageOnFail (R.drawable.pictures)
					.cacheInMemory (true)
					.cacheOnDisk (true)
					.considerExifParams (true)
					.extraForDownloader (site)
					.build ();
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			SearchResultHolder searchHolder = null;

			// A new row gets a holder in its tag; a recycled row reuses the holder it already has.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.doclib_searchresult_row,
						null);
				searchHolder = new SearchResultHolder (rowView);
				rowView.setTag(searchHolder);

			} else 
				searchHolder = (SearchResultHolder) rowView.getTag();

			SearchResultItem searchItem = (SearchResultItem) getItem(position);
			ImageView typeIcon = searchHolder.getTypeIcon();
			TextView nameView = searchHolder.getNameView();
			TextView modifiedView = searchHolder.getModifiedView();
			TextView sizeView = searchHolder.getSizeView();
			TextView summaryView = searchHolder.getSummaryView();
			ImageView menuButton = searchHolder.getMenuButton();

			try {
				// Documents are labelled with their url, and other results with their title.
				if (searchItem.isDocument)
					nameView.setText (searchItem.getUrl());
				else nameView.setText (searchItem.title);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			rowView.findViewById(R.id.layoutModified).setVisibility(View.VISIBLE);

			searchItem.getFileName();
			// Picture library results load their thumbnail asynchronously; every other result gets
			// a fixed icon for its type.
			if (StringUtils.equalsIgnoreCase (searchItem.contentClass, "STS_ListItem_PictureLibrary")) {
				ImageLoader.getInstance().displayImage (searchItem.pictureThumbnailUrl, typeIcon, 
						thumbnailOptions, thumbnailLoader);
			} else 
				typeIcon.setImageResource(searchItem.getIconResId());

			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener(new SiteSearchResultMenuClickListener(this));

			LocalDateTime lastModified = new LocalDateTime(searchItem.writeDate);
			modifiedView.setText(lastModified.toString(DateTimeFormat.shortDateTime()));

			// Bytes are rounded to whole KB, with zero shown as 1. For example, 1536 bytes shows
			// "2KB" and 300 bytes shows "1KB".
			int kbyteSize = (int) Math.round((double) searchItem.size / 1024);
			sizeView.setText(Integer.toString(kbyteSize == 0 ? 1 : kbyteSize) + "KB");

			// The summary is HTML, trimmed first and shown as styled text.
			Spanned summary = Html.fromHtml(StringUtils.trim(searchItem.summary));
			if (summary != null)
				summaryView.setText(summary);
			else summaryView.setText("");

			rowView.findViewById(R.id.layoutCheckOutTo).setVisibility(View.GONE);

			return rowView;
		}
	}

	/**
	 * Opens PropertiesFragment for the item with its list and content types, starting from an
	 * empty folder url.
	 */
	private void openEditForm (ListItem l, ListInfo list, ArrayList<ContentType> cTypes, boolean readonly) {
		Bundle extras = new Bundle ();
		extras.putParcelable("Site", site);
		extras.putString("SiteUrl", spSite.url);
		extras.putParcelable("SPList", list);
		extras.putString("FolderUrl", "");
		extras.putString("ContentTypeID", l.contentTypeId);
		extras.putParcelable("ListItem", l);
		extras.putParcelableArrayList("ContentTypes",  cTypes);
		extras.putBoolean("Readonly", readonly);
		startFragment(this, PropertiesFragment.class.getName(), extras);
	}

	@Override
	public void onItemUpdated (ListItem updated) {
	}

	@Override
	public void onItemDeleted (ListItem deleted) {
	}

	private void downloadDocument (ListItem l, String localDir, boolean confirm, int taskId) {
		ArrayList<String> noPermsNeeded = new ArrayList<String>();
		// Any missing storage permission is requested with code 0 and the call ends there; the
		// download runs only on a later call, once both permissions are granted.
		if (ContextCompat.checkSelfPermission(getActivity (), Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			noPermsNeeded.add (Manifest.permission.READ_EXTERNAL_STORAGE);
		} 

		if (ContextCompat.checkSelfPermission(getActivity (), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			noPermsNeeded.add (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (noPermsNeeded.size() > 0) {
			requestPermissions (noPermsNeeded.toArray(
					new String [noPermsNeeded.size ()]), 0);
		} else {
			if (! MyApp.storageWritable)
				showMessageDialog("", getString(R.string.external_storage_unavailable));
			else {
				// The target is the item's serverUrl under localDir, and it must resolve inside
				// localDir; otherwise an error is shown and nothing is downloaded.
				File file = new File (localDir, l.serverUrl);

				if (! isInsideFolder (new File (localDir), file)) {
					showMessageDialog (getString(R.string.doc_read_error), 
							String.format(getString(R.string.error_retrieving_doc), l.serverUrl));
					return;
				}

				// With confirm set and the file present, it asks through dialog 6, carrying the
				// item, the folder and the post task, so onConfirmed can run again with confirm
				// false.
				if (confirm && file.exists()){
					Bundle params = new Bundle ();
					params.putParcelable("doc_list_item",  l);
					params.putString("dir",  localDir);
					params.putInt("post_task",  taskId);

					createDialog (6, 
							params, 6);
				} else {
					// taskId rides in the FileDownloadTask and comes back as result.listener,
					// which selects what handleDownloadResult does next.
					FileDownloadTask task = new FileDownloadTask (site, l.encodedAbsUrl, 
							new File (localDir, l.serverUrl), l, taskId);
					currentTask = new SyncTask (2, this, 
							task);
					currentTask.execute();
				}
			}
		}
	}

	/**
	 * Compares canonical paths with a trailing separator. For example, a folder of /s/Store and a
	 * file of /s/Store/../x.doc resolves to /s/x.doc, so the method returns false. A sibling such
	 * as /s/StoreX/a also fails, because it lacks the prefix "/s/Store/". An I/O error counts as
	 * outside.
	 */
	private static boolean isInsideFolder (File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (! base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * The post-task id picks the follow-up: 2 opens the file in a viewer found by MIME type, 3
	 * emails it with its serverUrl as the subject, and 4 shows a copy-succeeded toast. Each
	 * follow-up is skipped when the fragment is detached.
	 */
	private void handleDownloadResult (FileDownloadTask result ) {
		if (result.status == 1) {
			int taskId = (Integer) result.listener;
			if (taskId == 2) {				
				if (getActivity() != null) {
					String fileExt = FileUtils.getFileExtension(result.url);
					Log.d("SiteContentsFragment", "extension = " + fileExt);
					String mimeType = FileUtils.getMimeType(fileExt);
					// An unknown extension gives no MIME type, and the same cannot-view message is
					// shown as when no app can open the file.
					if (mimeType != null) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(result.file), mimeType);
						if (FileUtils.isIntentResolvable(getActivity (), intent))
							startActivityForResult(intent, 5);
						else
							showMessageDialog(getString(R.string.cannot_view_file_title), 
									getString(R.string.no_app_open_file) + "(ext = '" + fileExt +
									"', mimetype = " + mimeType + ")");
					} else 
						showMessageDialog(getString(R.string.cannot_view_file_title), 
								getString(R.string.no_app_open_file) + "(ext = '" + fileExt +
								"', mimetype = " + mimeType + ")");
				}
			} else if (taskId == 3) {
				if (getActivity() != null) {
					try {
						String subject = ((ListItem) result.callback).serverUrl;
						String body = getString (R.string.default_email_file_body);

						Intent intent = FileUtils.createEmailIntent(result.file, subject, 
								body, null);
						this.startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						showMessageDialog (getString(R.string.cannot_send_file_title),
								getString(R.string.no_app_send_file));
					} catch (Exception e) {
						e.printStackTrace();
						showMessageDialog (getString(R.string.generic_error_title),
								getString(R.string.generic_error_msg));
					}
				}
			} else if (taskId == 4) {
				if (getActivity () != null)
					Toast.makeText(getActivity(), R.string.copy_succeeded, Toast.LENGTH_LONG).show();
			}
		} else if (getActivity() != null)
			showMessageDialog (getString(R.string.doc_read_error), 
					String.format(getString(R.string.error_retrieving_doc), FileUtils.getFileName(result.url)));
	}

	/**
	 * Opens a folder picker rooted at rootDir, with the item in its bundle. onFileSelected then
	 * downloads into the chosen folder with post task 4, asking before replacing an existing file.
	 * It checks permissions and storage first, in the same way as downloadDocument.
	 */
	public void pickCopyFolder (ListItem l, File rootDir) {
		ArrayList<String> noPermsNeeded = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(getActivity (), Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			noPermsNeeded.add (Manifest.permission.READ_EXTERNAL_STORAGE);
		} 

		if (ContextCompat.checkSelfPermission(getActivity (), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			noPermsNeeded.add (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (noPermsNeeded.size() > 0) {
			requestPermissions (noPermsNeeded.toArray(
					new String [noPermsNeeded.size ()]), 0);
		} else {
			if (! MyApp.storageWritable)
				showMessageDialog("", getString(R.string.external_storage_unavailable));
			else {
				Bundle params = new Bundle ();
				params.putParcelable("listitem", l);

				FolderPickerDialogFragment dlg = 
						FolderPickerDialogFragment.newInstance(getContext().getString(R.string.select_location), 
								rootDir, 
								getContext().getString(android.R.string.cancel), 
								getContext().getString(R.string.copy_here), params);

				FragmentManager fm = getFragmentManager();
				dlg.setTargetFragment(this, 0);
				dlg.show(fm, "FolderPickerDiaglog");
			}
		}
	}


	/**
	 * Hands the loaded item and the menu id that rode through the task to performDocumentAction,
	 * but only on status 1 and while the fragment is attached.
	 */
	private void handleActionResult (ItemLoadTask result) {
		if (result.status == 1) {
			int itemId = ((Integer) result.defaultItemId).intValue();
			if (getActivity() != null) {
				performDocumentAction (result.headerItem, itemId, result);
			}
		}
	}


	/**
	 * Returns true when the id was handled, and also when there is no item or isBooleanTrue is
	 * set, in which case nothing runs. Returns false for ids it does not know.
	 */
	public boolean performDocumentAction (ListItem l, int itemId, ItemLoadTask response) {
		if (l == null) return true;
		if (l.isBooleanTrue())
			return true;

		Bundle params;
		params = new Bundle ();

		if (itemId == 2) {
			pickCopyFolder (l, MyApp.getLocalStoreDir());
		} else if (itemId == 3) {
			// Uses the DOWNLOAD_DOC_DIR preference as the picker's starting folder, and falls back
			// to the local store when that folder no longer exists.
			String defaultDocPath = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext()).
					getString("DOWNLOAD_DOC_DIR", 
							MyApp.getLocalStoreDir().getAbsolutePath());
			File defaultDocDir = new File (defaultDocPath);
			if (! defaultDocDir.exists())
				defaultDocDir = MyApp.getLocalStoreDir();

			pickCopyFolder (l, defaultDocDir);
		} else if (itemId == 10) {
			// Downloads to the temp folder with post task 3, so handleDownloadResult emails the
			// file.
			downloadDocument (l, MyApp.getTempDir().getAbsolutePath(), false, 3);
		} else if (itemId == 11) {
			// Emails only the item's link and a signature; no file is attached.
			Intent email = FileUtils.createEmailIntent(null,
					l.serverUrl, String.format("URL:\n%s\n%s", 
							l.encodedAbsUrl, getString(R.string.sent_via_spconnect)), null);
			try {
				startActivity(email);
			} catch (ActivityNotFoundException ex) {
				showMessageDialog (getString(R.string.cannot_send_file_title),
						getString(R.string.no_app_send_file));
			}
		}  else if (itemId == 17) {
			openList (response.cachedItem);
		} else if (itemId == 8) {
			openEditForm (l, response.cachedItem, response.items, true);
		} else if (itemId == 29) {
			// Downloads to the temp folder with post task 2, so handleDownloadResult opens the
			// file in a viewer.
			downloadDocument (l, MyApp.getTempDir().getAbsolutePath(), false, 2);
		} else 
			return false;

		return true;
	}

	/**
	 * Works like downloadDocument but for a bare filename and url, so the download task carries no
	 * ListItem.
	 */
	final void downloadFile (String filename, String encodedAbsUrl, String destFolder, boolean confirm, int taskId) {
		ArrayList<String> noPermsNeeded = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(getActivity (), Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			noPermsNeeded.add (Manifest.permission.READ_EXTERNAL_STORAGE);
		} 

		if (ContextCompat.checkSelfPermission(getActivity (), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			noPermsNeeded.add (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (noPermsNeeded.size() > 0) {
			requestPermissions (noPermsNeeded.toArray(
					new String [noPermsNeeded.size ()]), 0);
		} else {
			if (! MyApp.storageWritable)
				showMessageDialog("", getString(R.string.external_storage_unavailable));
			else {
				File destFile = new File (destFolder, filename);

				if (! isInsideFolder (new File (destFolder), destFile)) {
					showMessageDialog (getString(R.string.doc_read_error), 
							String.format(getString(R.string.error_retrieving_doc), filename));
					return;
				}

				if (confirm && destFile.exists()){
					Bundle params = new Bundle ();
					params.putString("filename", filename);
					params.putString("encoded_abs_url",  encodedAbsUrl);
					params.putString("dir",  destFolder );
					params.putInt("post_task", taskId);
					createDialog (6, 
							params, 6);
				} else {
					FileDownloadTask task = new FileDownloadTask (site, encodedAbsUrl, 
							new File (destFolder, filename), null, taskId);
					currentTask = new SyncTask (2, this, 
							task);
					currentTask.execute();
				}
			}
		}
	}

	@Override
	public void onFileSelected(File selectedFile, Bundle callbackParams, int buttonId) {
		ListItem l = (ListItem) callbackParams.getParcelable("listitem");
		if (l != null)
			downloadDocument (l, selectedFile.getAbsolutePath(), true, 4);

	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The template id picks the fragment that opens the list, using the same id groups as
	 * updateSections except 106. Any other template opens nothing.
	 */
	void openList (ListInfo list) {
		Bundle extras = new Bundle ();
		extras.putParcelable("Site", site);
		extras.putString("SiteUrl", spSite.url);
		extras.putParcelable("SPList", list);
		extras.putString("FolderUrl", "");
		extras.putInt("view_page_index", pageIndex);
		extras.putInt("mode", mode);
		extras.putParcelableArrayList("CopyToUri", copyToUris);
		extras.putParcelable("node_container", nodeContainer);
		Class classObj = null;
		int templateId = list.templateId;

		switch (templateId) {
		case 101 :
		case 109 :
		case 119 :
		case 700 :
		case 850 :
		case 851 :
			classObj = DocLibFragment.class;
			break;
		// Template 106 opens in the calendar view, in calendar mode 3.
		case 106: 
			extras.putInt("CalendarMode", 3);
			classObj = CalendarFragment.class;
			break;
		case 100 :
		case 103 :
		case 104 :
		case 105 :
		case 107 :
		case 108 :
		case 120 :
		case 150 :
		case 171 :
		case 301 :
		case 302 :
		case 303 :
		case 1100 :
			classObj = DocumentFragment.class;
			break;
		}

		if (classObj != null) {
			// In mode 4, the next fragment is started on behalf of the target fragment instead of
			// this one.
			startFragment(mode == 4 ? getTargetFragment() : this, classObj.getName(), extras);
		}
	}

	@Override
	public void onBookmarkAdded(BookmarkNode bookmark, BookmarkFolder folder) {
		if (bookmark != null && folder != null) {
			attachItem(bookmark, folder);
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 0: {
			// Request code 0 comes from the storage checks. An empty grant array leaves
			// verifyGranted true and shows the granted toast.
			boolean verifyGranted = true;
			for (int i = 0; i < grantResults.length; i++)
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					verifyGranted = false;
					break;
				}

			if (verifyGranted)
				Toast.makeText (MyApp.getAppContext(), getString(R.string.external_storage_permissions_granted), 
						Toast.LENGTH_SHORT).show();
			else {
				// On a denial, the error is posted 100 ms later through a Handler instead of being
				// shown inside this callback.
				Handler handler = new Handler ();
				handler.postDelayed(new PermissionErrorRunnable (this), 100); 
			}
		}
		}
	}

	public void exportList (ListInfo l, File destDir) {

		ArrayList<String> noPermsNeeded = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(getActivity (), Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			noPermsNeeded.add (Manifest.permission.READ_EXTERNAL_STORAGE);
		} 

		if (ContextCompat.checkSelfPermission(getActivity (), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			noPermsNeeded.add (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (noPermsNeeded.size() > 0) {
			requestPermissions (noPermsNeeded.toArray(
					new String [noPermsNeeded.size ()]), 0);
		} else {
			// After the permission and storage checks, the export always targets the local store
			// directory.
			if (! MyApp.storageWritable)
				showMessageDialog("", getString(R.string.external_storage_unavailable));
			else {
				File rootDir = MyApp.getLocalStoreDir();
				Bundle params = new Bundle ();
				params.putParcelable("Site", site);
				params.putString("SiteUrl", spSite.url);
				params.putString("FolderUrl", "");
				params.putParcelable("SPList", l);
				params.putSerializable("Destination", rootDir);

				// With no network, a message is shown. Off Wifi, dialog 38 asks first and
				// onConfirmed starts the export. On Wifi, DownloadFilesFragment starts at once.
				if (! FileUtils.isNetworkAvailable()) 
					showMessageDialog ("", getString(R.string.no_network_connection));
				else if (! FileUtils.isWifiConnected())
					createDialog (38, params, 38);
				else {
					startFragment(this, DownloadFilesFragment.class.getName(), params);
				}
			}
		}
	}

	@Override
	public void onDeclined (Bundle params, int taskId) {
	}

}
