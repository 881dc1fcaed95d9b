/*
 * Shows one list or folder of a site's library, either as a scrolling document list or, for
 * template 109, as a picture grid, with a second page for search results. It also drives the file
 * actions on those items. Loading starts in onActivityCreated with task 32, which fetches fields,
 * content types and views; onListLoaded then picks a view and starts task 9, which fills
 * docListState, the list both adapters read. Each action starts a SyncTask with a numeric id, and
 * onTaskFinished sends the result to a handler chosen by that id; dialogs report back the same way
 * through onConfirmed, onDeclined and the choice listeners, using the id given to createDialog. A
 * document opened in another app is tracked through openedItem, tempFile and the file's timestamp,
 * so edits can be offered for upload when that app returns. The mode argument decides which menus
 * and row controls appear.
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evravex.spconnect3.bookmarks.BookmarkNode;
import com.evravex.spconnect3.bookmarks.FileBookmark;
import com.evravex.spconnect3.bookmarks.ListBookmark;
import com.evravex.spconnect3.bookmarks.BookmarkFolder;
import com.evravex.spconnect3.bookmarks.RootNodeProvider;
import com.evravex.spconnect3.bookmarks.SiteBookmark;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Implements the dialog and task callbacks itself, so the dialogs and SyncTasks it starts report
 * back to this instance and are told apart by numeric ids rather than by separate listener
 * objects.
 */
public class DocLibFragment extends BaseFragment2 
	implements 
		SyncTask.TaskListener,
		ConfirmDialogFragment.ConfirmCallback,
		StringChoiceDialogFragment.ChoiceListener,
		ChoiceDialogFragment.ChoiceListener,
		FolderPickerDialogFragment.FileSelectedListener,
		PropertiesFragment.PropertiesHost,
		AddFavouritesDialogFragment.BookmarkProvider,
		AddToFavouritesDialogFragment.OnBookmarkAddedListener,
		ViewSelectionDialog.ViewSelectListener,
		DownloadFilesFragment.DownloadFilesListener,
		ItemChanges.ItemChangeListener  {
	
	public static String TAG = "DocLibFragment";
	
	/**
	 * Kept because onActivityCreated still has to look up the recycler view and the close-search
	 * button in it after onCreateView has returned.
	 */
	private View rootView;
	
	/**
	 * Assigned only for lists other than template 109, because the picture layout has no list1;
	 * for picture libraries it stays null.
	 */
	private ListView listView;
	/**
	 * Used only for template 109; its context-menu info type differs from the ListView's, which is
	 * why the menu code checks the template before casting.
	 */
	private ContextMenuRecyclerView recyclerView;
	/**
	 * Grid adapter used instead of docListAdapter for template 109; it holds the same list object
	 * as docListState.items, so filling that list and notifying is enough.
	 */
	PictureAdapter pictureAdapter;
	/**
	 * Footer button, one per layout; onListItemsLoaded shows it while the server reports another
	 * page and hides it on the last one.
	 */
	private Button moreButton;
	
	/**
	 * Child 0 holds the list or grid and child 1 the search results; getDisplayedChildIndex reads
	 * it to decide whether a menu position indexes docListState.items or searchResults.
	 */
	private ViewSwitcher viewSwitcher;
	private ListView searchListView;
	private SearchResultAdapter searchAdapter;
	/**
	 * Backing list of searchAdapter; onSearchCompleted clears it only when a search starts at
	 * index 1, so later pages of the same search append to it.
	 */
	List<SearchResultItem> searchResults;
	
	/**
	 * Content URIs handed in under CopyToUri; in mode 1 the Copy Here item copies each one into
	 * the temp folder and uploads them together.
	 */
	private ArrayList<Uri> copyUris = null;
	
	ListInfo spList;
	/**
	 * Encoded absolute URL of the folder being shown; empty means the list root, which blanks the
	 * subtitle, makes uploads target spList.webUrl and allows onCreate to record a recent
	 * bookmark.
	 */
	String folderUrl;
	
	/**
	 * Filled by onListLoaded; performItemAction and the upload handlers iterate it, so they rely
	 * on the metadata load having finished.
	 */
	ArrayList<ContentType> contentTypes = null;
	/**
	 * contentTypes indexed by id, rebuilt in onListLoaded; DocListAdapter looks up each row's type
	 * here for its summary line.
	 */
	private Map<String, ContentType> contentTypesById;
	/**
	 * List fields indexed by internal name, passed to DocumentUtils.buildItemSummary with each
	 * row.
	 */
	private Map<String, CategoryField> fieldsByName;
	
	/**
	 * Adapter over docListState.items for non-picture lists; set in onActivityCreated and notified
	 * after each item load.
	 */
	private ArrayAdapter<ListItem> docListAdapter = null;
	SiteListing docListState = null;  // container for all pages loaded
	/**
	 * Tick state for mode 2's checkboxes, keyed by position in docListState.items; entries set
	 * back to false stay in the map and are skipped when bookmarks are built.
	 */
	Map<Integer, Boolean> checkedItems;
	
	/**
	 * 0 shows context menus, the options menu and the empty text; 1 shows Copy Here and Cancel; 2
	 * shows row checkboxes; 4 returns a downloaded URL to an XmlCallback.
	 */
	int mode;
	
	SiteConnection site;
	String siteUrl;
	
	/**
	 * The task a cancelled progress dialog will stop; each start overwrites it and onTaskFinished
	 * clears it, so only the latest task can be cancelled.
	 */
	SyncTask asyncTask = null;
	/**
	 * onCreate sets this true, so a recreated fragment reloads; only a view rebuilt on the same
	 * instance, such as one coming back from the back stack, skips the load and reuses
	 * docListState.
	 */
	private boolean firstLoad = true;
	/**
	 * Remembered so that a rebuilt view can restore the more button's visibility without asking
	 * the server again.
	 */
	private boolean hasMorePages = false;
	
	/**
	 * Views returned by the metadata load, in server order; showViewSelection and onViewSelected
	 * use indexes into this list.
	 */
	private List<ViewInfo> views;
	/**
	 * View name taken from a bookmark; when it isn't empty, selectDefaultView prefers it over the
	 * name saved in ListTable.
	 */
	private String bookmarkViewId;
	/**
	 * Text form of the number of view fields to show; selectDefaultView parses it with
	 * Integer.valueOf, which throws on anything that isn't a number.
	 */
	private String bookmarkViewFieldCount;
	/**
	 * Internal name of the chosen view, matched against ViewInfo.name; it is set from ListTable or
	 * onViewSelected, but not from a bookmark.
	 */
	private String currentViewName;
	/**
	 * View used to load items and to build row summaries; null until selectDefaultView runs, and
	 * rows then show a summary with no view fields.
	 */
	ViewInfo currentView;
	/**
	 * The view flagged isDefault, or the first view if none is flagged; onViewSelected falls back
	 * to it for index -1.
	 */
	private ViewInfo defaultView;
	/**
	 * How many of the view's fields each row summary shows; it is saved per site and list by
	 * onViewSelected.
	 */
	private int viewCount;
	
	String pageToken;  
	
	/**
	 * Output location created before the camera is launched; onActivityResult reads its path when
	 * request 19 returns.
	 */
	private Uri cameraPhotoUri = null;
	/**
	 * Same as cameraPhotoUri, but for video and request 20.
	 */
	private Uri cameraVideoUri = null;
	
	/**
	 * Receives the downloaded file's URL in mode 4 once onFileDownloaded sees post task 5.
	 */
	private XmlCallback callback;
	
	// Search variables
	int searchStartIndex = 1; 
	
	// keep track of what is displayed to retain the state
	private int displayedPage = 0;
	
	// needed to clean up the temp folder
	private ListItem openedItem;
	/**
	 * Local copy of the document opened in another app; tempFileLastModified holds its timestamp
	 * taken just before launch, so a later timestamp means the file was edited.
	 */
	private File tempFile;
	private long tempFileLastModified;
	private boolean fileOpened;
	
	/**
	 * Target width of each picture grid column in dp; it is converted to pixels for the current
	 * screen before being given to VarColumnGridLayoutManager.
	 */
	private static int columnWidthDp = 120; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the opened-document state written by onSaveInstanceState, so an edit made while
		// the fragment was recreated can still be offered for upload.
		if (savedInstanceState != null) {
			openedItem = (ListItem) savedInstanceState.getParcelable("OpenedDocListItem");
			tempFile = (File) savedInstanceState.getSerializable("OpenedTempFile");
			tempFileLastModified = savedInstanceState.getLong("OpenedDocumentLastModified");
		}
		
		firstLoad = true;
		
		// The arguments bundle must be present, because each value below is read from it without a
		// null check.
		Bundle args = getArguments();
		mode = args.getInt("mode");
		copyUris = args.getParcelableArrayList("CopyToUri");
		site = (SiteConnection) args.getParcelable("Site"); 
		siteUrl = args.getString("SiteUrl");
		spList = (ListInfo) args.getParcelable("SPList"); 
		folderUrl = args.getString("FolderUrl");
		
		docListState = new SiteListing();
		checkedItems = new HashMap<Integer, Boolean>();
		
		// With the feature off, the bookmark view settings stay null and selectDefaultView falls
		// back to ListTable, and no recent bookmark is recorded.
		if (!MyApp.isFeatureEnabled()) return;
		
		bookmarkViewId = args.getString("bookmark_view_id");
		bookmarkViewFieldCount = args.getString("bookmark_view_field_count");
		
		if (savedInstanceState == null) {
			if (org.apache.commons.lang3.StringUtils.isEmpty(folderUrl)) {
				// don't do this on configuration change or on recursive calls into folders
				new RootNodeProvider(MyApp.getAppContext(), RootNodeProvider.RootType.RECENT).getRoot()
						.addRecentChild(new ListBookmark(0, spList.title, "", site.id, siteUrl, spList.rootFolder, spList.templateId, null, "", -1, 0));
			}
		}	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a temp file that still exists is saved; if it has vanished, the tracking is dropped
		// so that no upload is offered later. With nothing open, the bundle is cleared before the
		// superclass adds its own state.
		if ((openedItem != null) && (tempFile != null)) {
			if (tempFile.exists()) {
				outState.putParcelable("OpenedDocListItem", openedItem);
				outState.putSerializable("OpenedTempFile", tempFile);
				outState.putLong("OpenedDocumentLastModified", tempFileLastModified);
			}
			else {
				clearOpenedFile();
			}
		}
		else {
			outState.clear();
		}
		
		super.onSaveInstanceState(outState);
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
	public void onPause() {
		super.onPause();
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
	public String getFolderTitle() {
		// URLDecoder turns escapes such as %20 back into spaces before FileUtils.getFileName takes
		// the name; at the list root the subtitle is empty.
		return !org.apache.commons.lang3.StringUtils.isEmpty(folderUrl) ? FileUtils.getFileName(URLDecoder.decode(folderUrl)) : "";
	}
	
	@Override
	public String getListTitle() {
		return spList.title;
	}

	@Override
	public String getTitle() {
		return getListTitle();
	}

	@Override
	public String getSubtitle() {
		return getFolderTitle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The picture layout has no list1, so the list view, the empty view and its context menu
		// are set up only for other lists, while the search list is wired in both cases.
		if (spList.templateId == 109) {   
			// Picture library
			rootView = inflater.inflate(R.layout.picture_lib_fragment, container, false);
			
			viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.ViewSwitcher1);
			
			searchListView = (ListView) rootView.findViewById(R.id.list2);
		}
		else {   // Document library lists
			rootView = inflater.inflate(R.layout.doc_lib_fragment, container, false);
			
			viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.ViewSwitcher1);
			
			listView = (ListView) rootView.findViewById(R.id.list1);
			
			searchListView = (ListView) rootView.findViewById(R.id.list2);
			
			TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
			// Only mode 0 shows the empty-list text; the other modes hide it even when the folder
			// has no items.
			if (mode == 0) {
				listView.setEmptyView(emptyView);
			}
			else {
				emptyView.setVisibility(View.INVISIBLE);
			}
			
			registerForContextMenu(listView);
		}
		registerForContextMenu(searchListView);
		
		// enable the options menu
		setHasOptionsMenu(true);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Mode 4 needs an XmlCallback, taken from this fragment's target or, when there is none,
		// from the parent fragment's target; the cast fails if neither of them implements it.
		if (mode == 4) {
			callback = (XmlCallback) (getTargetFragment() != null ? getTargetFragment() : getParentFragment().getTargetFragment());
		}
		if (spList.templateId == 109) {   // Picture library
			recyclerView = (ContextMenuRecyclerView) rootView.findViewById(R.id.recycler_view);
		    recyclerView.setHasFixedSize(true);
		    
		    int columnWidth = (int) FileUtils.dpToPixels(columnWidthDp, getActivity());
		    VarColumnGridLayoutManager manager = new VarColumnGridLayoutManager(getActivity(), columnWidth);
		    recyclerView.setLayoutManager(manager);
		    
		    // inflate the "more button" view here and use it for the adapter's footer
		    LayoutInflater inflater = LayoutInflater.from(getActivity());
		    // Inflated against the recycler view but not attached to it, so it gets grid layout
		    // params; PictureAdapter returns this one view as its footer holder.
		    View footer = inflater.inflate(R.layout.footer_view, recyclerView, false);
		    moreButton = (Button) footer.findViewById(R.id.btnMore);
		    moreButton.setVisibility(View.GONE);  // hidden initially
		    moreButton.setOnClickListener(new SearchClickListener(this));
		    
		    pictureAdapter = new PictureAdapter(getContext(),  
		    		footer, 
		    		docListState.items,
		    		this.site,
		    		mode);

		    manager.setSpanSizeLookup(new HeaderSpanSizeLookup(this, manager));
		    recyclerView.setAdapter(pictureAdapter);
		    
		    // register for popup menu
		    registerForContextMenu(recyclerView);
		    
		    // Set the on click listener
		    RecyclerItemClickSupport.attachTo(recyclerView).setOnItemClickListener(
		    new FileItemClickListener(this));
		}
		else {   // Document library lists
			listView.setOnItemClickListener(new IconItemClickListener(this));
			
			// inflate and show "more button", if appropriate
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View footer = inflater.inflate(R.layout.footer_view, null);
			// Added before setAdapter and marked not selectable, so the footer row never reaches
			// the item click listener as a list item.
			listView.addFooterView(footer, null, false);
			
			moreButton = (Button) footer.findViewById(R.id.btnMore);
			// A rebuilt view starts from a fresh layout, so the button state is restored from
			// hasMorePages rather than from the old view.
			if (hasMorePages) {
				moreButton.setVisibility(View.VISIBLE);
			}
			else {
				moreButton.setVisibility(View.INVISIBLE);
			}
			// Set the on click listener
			moreButton.setOnClickListener(new StartTaskClickListener(this));
			
			// Wraps docListState.items directly, so item loads change that list in place and then
			// call notifyDataSetChanged.
			docListAdapter = new DocListAdapter(getActivity(), R.layout.doclib_listitem_row, docListState.items);
			listView.setAdapter(docListAdapter);
			
			// add 'close search button' onclick event
			ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.btnCloseSearch);
	        btnClose.setOnClickListener(new ResetClickListener(this));
		}
		
		// The first creation starts the load chain: task 32 fetches the list metadata, then
		// onListLoaded starts task 9 for the items. Later creations reuse the existing data and
		// search adapter and switch back to the page that was showing.
		if (firstLoad) {
			firstLoad = false;
			asyncTask = new SyncTask(32, this, new ListLoadTask(site, siteUrl, 
					spList.rootFolder, MyApp.useCache));
			asyncTask.execute();
			
			searchResults = new ArrayList<SearchResultItem>();
			searchAdapter = new SearchResultAdapter(getActivity(), R.layout.doclib_searchresult_row, this.searchResults);
			searchListView.setAdapter(searchAdapter);
		}
		else {
			// search adapter should have a valid value from before
			searchListView.setAdapter(searchAdapter);
			
			// Restore to the proper page
	    	showPage(displayedPage);
		}
		
		// One click listener serves the search results on either layout.
		searchListView.setOnItemClickListener(new FolderItemClickListener(this));
	}
	
	/**
	 * showNext toggles between the two children, so the check stops it flipping away from a page
	 * that is already showing; pageno must be 0 or 1.
	 */
	void showPage(int pageno) {
		// set to page [1 = search page, 0 = doc list page]
		if (viewSwitcher.getDisplayedChild() != pageno) viewSwitcher.showNext();
		
		// save for state retention
		displayedPage = pageno;
	}
	
	/**
	 * Opens PropertiesFragment with a content type id and no ListItem, unlike
	 * openPropertiesEditor, which also passes the item it edits.
	 */
	private void startNewForm(String contentTypeId, ArrayList<ContentType> types) {
		Bundle args = new Bundle();
		args.putParcelable("Site", site);
		args.putString("SiteUrl", siteUrl);
		args.putParcelable("SPList", spList); 
		args.putString("FolderUrl", folderUrl);
		args.putString("ContentTypeID", contentTypeId);
		args.putParcelableArrayList("ContentTypes", types);
		
		startFragment(this, PropertiesFragment.class.getName(), args);
	}
	
	/**
	 * Pushes another instance of this fragment for the subfolder and carries mode, copy URIs and
	 * the bookmark container, so copy and favourites modes keep working one level down. No
	 * bookmark view is passed, so the subfolder uses the view saved in ListTable.
	 */
	void openFolder(ListItem item) {
		Bundle args = new Bundle();
		args.putInt("view_page_index", pageIndex);
		args.putInt("mode", mode);
		args.putParcelableArrayList("CopyToUri", copyUris);
		args.putParcelable("Site", site);
		args.putString("SiteUrl", siteUrl);
		args.putParcelable("SPList", spList);
		args.putString("FolderUrl", item.encodedAbsUrl);
		args.putParcelable("node_container", nodeContainer);
		
		startFragment(this, DocLibFragment.class.getName(), args);
	}
	
	/**
	 * Files ending in aspx, in any case, open in WebFragment; anything else downloads to the temp
	 * folder with post task 2, which onFileDownloaded opens in a viewer app.
	 */
	void openItem(final ListItem item) {
		String fileExt = FileUtils.getFileExtension(item.encodedAbsUrl);
		
		if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(fileExt, "aspx")) {
			Bundle args = new Bundle();
			args.putParcelable("Site", site);
			args.putString("ows_EncodedAbsUrl", item.encodedAbsUrl);
			
			startFragment(this, WebFragment.class.getName(), args);
		}
		else {		
			downloadItem(item, false, MyApp.getTempDir().getAbsolutePath(), false, 2);
		}
	}
	
	/**
	 * The tracking is cleared even when the file was already gone, so no upload prompt can follow.
	 */
	private void deleteTempFile() {
		if (tempFile != null) {
			if (tempFile.exists()) {
				tempFile.delete();
			}
			
			clearOpenedFile();
		}
	}
	
	/**
	 * Runs when the viewer returns (request 5) and after each successful item load. A positive
	 * saved timestamp is required. A newer file timestamp means an edit: either ask through dialog
	 * 18 or upload at once and delete the copy on success. An unchanged file is deleted straight
	 * away, and an older timestamp leaves everything as it is.
	 */
	private void uploadModifiedFile() {
		if ((openedItem != null) && (tempFile != null) && (tempFileLastModified > 0L)) {
			if (tempFile.exists()) {
				if (tempFile.lastModified() > tempFileLastModified) {
					// the opened document was changed, offer to upload it
					if (MyApp.promptBeforeUpload) {
						String message = String.format(getString(R.string.upload_file_confirm), tempFile.getName());
						String posButtonText = getString(R.string.upload);
						
						Bundle args = new Bundle();
						args.putSerializable("file", tempFile);
						args.putParcelable("doc_list_item", openedItem);
						args.putString("message", message);
						args.putString("pos_button_text", posButtonText);
						args.putBoolean("getVersionComments", spList.readOnly);
						createDialog(18, args, 18);
						return;
					}
					
					// The automatic comment uses the device locale's medium date style.
					String comments = "Uploaded from SPConnect on " + new LocalDateTime().toString(DateTimeFormat.mediumDate());
					uploadFile(tempFile, openedItem, comments, true, 3);
					return;
				}
				
				// An unedited copy is no longer needed, so it is removed together with its
				// tracking.
				if (tempFile.lastModified() == tempFileLastModified) {
					tempFile.delete();
					clearOpenedFile();
				}
			}
			else {
				clearOpenedFile();
			}
		}
	}
	
	/**
	 * Sends the display names in view order, plus the index whose internal name matches
	 * currentViewName (-1 if none matches); the chosen index comes back to onViewSelected, which
	 * uses it to index views.
	 */
	private void showViewSelection() {
		if ((views != null) && (views.size() > 0)) {
			ArrayList<String> viewNames = new ArrayList<String>();
			int currentIndex = -1;
			for (int i = 0; i < views.size(); i++) {
				ViewInfo view = views.get(i);
				viewNames.add(view.displayName);
				if (org.apache.commons.lang3.StringUtils.equals(currentViewName, view.name)) {
					currentIndex = i;
				}
			}
			
			Bundle args = new Bundle();
			args.putStringArrayList("view_names", viewNames);
			args.putInt("current_view_Index", currentIndex);
			args.putInt("view_count", viewCount);
			createDialog(29, args, 29);
		}
	}
	
	/**
	 * Folders become a ListBookmark that points at the folder URL with the current view's name;
	 * items whose getNumericId is 3 become a FileBookmark named by serverUrl, and other files one
	 * named by the title passed in. The dialog reports back through onBookmarkAdded.
	 */
	public void addToFavourites(ListItem item, String title) {
		int itemType =  item.getNumericId();
		
		SiteBookmark mark;
		if (item.isBooleanTrue()) {
			String viewId = (currentView != null) ? currentView.name : "";
			
			mark = new ListBookmark(0, item.serverUrl, "", site.id, siteUrl, spList.rootFolder, 
					spList.templateId, item.encodedAbsUrl, viewId, -1, 0);
		}
		else if (itemType == 3) {
			mark = new FileBookmark(0, item.serverUrl, "", site.id, siteUrl, spList.rootFolder, 
					item.itemId, item.contentTypeId, item.fileSizeDisplay, 0);
		}
		else {
			mark = new FileBookmark(0, title, "", site.id, siteUrl, spList.rootFolder, 
					item.itemId, item.contentTypeId, item.fileSizeDisplay, 0);
		}
		
		// Display picker dialog
		AddToFavouritesDialogFragment dlg = AddToFavouritesDialogFragment.newInstance(mark);
        dlg.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dlg.setTargetFragment(this, 0);
        dlg.show(getFragmentManager(), "add_to_favourites_dialog");  
	}
	
	/**
	 * Zero types from DocumentUtils.getHiddenFields does nothing; exactly one opens the form at
	 * once; several go to the picker, whose choice returns to onChoiceSelected with id 9.
	 */
	public void createNewItem() {
		ArrayList<ContentType> types = DocumentUtils.getHiddenFields(contentTypes);
		if (types.size() == 0) return;
		
		if (types.size() == 1) {
			startNewForm(types.get(0).contentTypeId, types);
		}
		else {
			showContentTypePicker(types);
		}
	}
	
	/**
	 * Setting tempFileLastModified to zero also disables uploadModifiedFile, whose guard needs a
	 * positive value.
	 */
	public void clearOpenedFile() {
		openedItem = null;
		tempFile = null;
		tempFileLastModified = 0L;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Every entry uses group pageIndex, which onContextItemSelected checks, because
		// context-item callbacks are offered to every fragment in the activity.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		int pos;
		// Per-item menus are built only in mode 0. Folders get just Rename; files get the save,
		// mail, property and rename actions. Favourites and Delete appear only on the list page.
		if (mode == 0) {
			// The grid reports positions through RecyclerContextMenuInfo and the list views
			// through AdapterContextMenuInfo, so the cast depends on both the template and the
			// visible page.
			if ((spList.templateId == 109) && (getDisplayedChildIndex() == 0)) {   // picture library
				ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
			    pos = info.position;
			}
			else {   // document library and other lists
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				pos = info.position;
			}
			
			boolean isFolder = false;
			ListItem item = null;
			// On page 0 pos indexes docListState.items; on page 1 it indexes searchResults and
			// item stays null. That is why the check-in entries are added only for the list page.
			if (getDisplayedChildIndex() == 0) {
				isFolder = docListState.items.get(pos).isBooleanTrue();
				item = docListState.items.get(pos);
			}
			else {
				isFolder = searchResults.get(pos).isContainer;
			}
			
			if (isFolder) {
				menu.add(pageIndex, 31, 0, getString(R.string.rename));
			}
			else {
				menu.add(pageIndex, 2, 0, getString(R.string.save_local_store));
				menu.add(pageIndex, 3, 0, getString(R.string.save_local_folder));
				if (getDisplayedChildIndex() == 0) {
					// A non-empty checkedOutUserId means the file is checked out, so Check In and
					// Undo Checkout replace Check Out.
					if (!org.apache.commons.lang3.StringUtils.isEmpty(item.checkedOutUserId)) {
						menu.add(pageIndex, 9, 0, getString(R.string.checkin));
						menu.add(pageIndex, 6, 0, getString(R.string.undo_checkout));
					}
					else {
						menu.add(pageIndex, 5, 0, getString(R.string.checkout));
					}
				}
				menu.add(pageIndex, 10, 0, getString(R.string.email_file));
				menu.add(pageIndex, 11, 0, getString(R.string.email_file_link));
				menu.add(pageIndex, 8, 0, getString(R.string.view_properties));
				menu.add(pageIndex, 7, 0, getString(R.string.edit_properties));
				menu.add(pageIndex, 31, 0, getString(R.string.rename));
			}
			
			if (getDisplayedChildIndex() == 0) {
				if (MyApp.isFeatureEnabled()) menu.add(pageIndex, 19, 0, getString(R.string.add_to_favourites));
				menu.add(pageIndex, 4, 0, getString(R.string.delete));
			}
		}
	}
	
	private int getDisplayedChildIndex() {
		// 0 = list page, 1 = search page
		return viewSwitcher.getDisplayedChild();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menus built by another fragment carry a different group, so returning false leaves them
		// for that fragment to handle.
		if (item.getGroupId() != pageIndex) return false;
		
		int pos;
		if ((spList.templateId == 109) && (getDisplayedChildIndex() == 0)) {   // picture library
			ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
		    pos = info.position;
		}
		else {   // document library and other lists
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			pos = info.position;
		}
		
		// Only the ids this fragment adds are handled here; any other id goes to the base class.
		switch (item.getItemId()) {
	    case 2:
	    case 3:
	    case 4:
	    case 5:
	    case 6:
	    case 7:
	    case 8:
	    case 9:
	    case 10:
	    case 11:
	    case 19:
	    case 30:
	    case 31:
	    case 35:
	        break;
		
	    default:
	        return super.onContextItemSelected(item);
		}
		
		// A search result is not a loaded list item, so task 34 fetches it with the menu id as
		// payload; onItemLoaded then replays the action through performItemAction.
		if (getDisplayedChildIndex() == 1) {  // pick from search results
			SearchResultItem searchResultItem = searchResults.get(pos);
			
			// ItemLoadTask gets this list keyed by its root folder.
			HashMap<String, ListInfo> lists = new HashMap<String, ListInfo>();
    		lists.put(spList.rootFolder, spList);
    		
    		// Task 34 shows no progress dialog.
    		asyncTask = new SyncTask(34, this, new ItemLoadTask(site, siteUrl, searchResultItem, 
    				lists, contentTypes, false, MyApp.useCache, null, new Integer(item.getItemId())));
            asyncTask.execute();  
            
            return true;
		}
		
		ListItem listitem = docListState.items.get(pos);
		
		switch (item.getItemId()) {
	    case 2:
	    case 3:
	    case 4:
	    case 5:
	    case 6:
	    case 7:
	    case 8:
	    case 9:
	    case 10:
	    case 11:
	    case 19:
	    case 30:
	    case 31:
	    case 35:
	        break;
		
	    default:
	        return super.onContextItemSelected(item);
		}
		
		return performItemAction(listitem, item.getItemId());
	}
	
	/**
	 * Returns false only for unknown ids and true for a null item. Types with base type 2 are
	 * removed from the list given to the property editor.
	 */
	public boolean performItemAction(ListItem item, int menuItemId) {
		if (item == null) return true;
		
		Bundle args = new Bundle();
		
		// content types other than document sets
		ArrayList<ContentType> types = new ArrayList<ContentType>();
		for (ContentType c : contentTypes) {
			if (c.getBaseType() != 2)
				types.add(c);
		}
		
		switch (menuItemId) {
		case 2:   // save to local store
			// All three save actions need writable storage; otherwise only a message is shown.
			if (MyApp.storageWritable)
				pickCopyFolder(item, MyApp.getLocalStoreDir());
			else
				showMessageDialog("", getString(R.string.external_storage_unavailable));
			break;
		case 3:   // save to local folder
			if (MyApp.storageWritable) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
		    	// The default folder is the last one picked in onFileSelected; if that folder no
		    	// longer exists, the local store is used instead.
		    	String absPath = prefs.getString("DOWNLOAD_DOC_DIR", MyApp.getLocalStoreDir().getAbsolutePath());  // default folder is local store dir
		    	File defaultDir = new File(absPath);
		    	
		    	if (!defaultDir.exists()) {
		    		defaultDir = MyApp.getLocalStoreDir();
		    	}
				
				pickCopyFolder(item, defaultDir);
			}
			else
				showMessageDialog("", getString(R.string.external_storage_unavailable));
			break;
		// Passes the item's URL to copyToFolder as a folder to fetch into the local store through
		// DownloadFilesFragment.
		case 35:
			if (MyApp.storageWritable)
				copyToFolder(spList, MyApp.getLocalStoreDir(), item);
			else
				showMessageDialog("", getString(R.string.external_storage_unavailable));
			break;
		case 31:   // rename
			Bundle args2 = new Bundle();
			args2.putParcelable("listitem", item);
			
			// FileLeafRef values carry a prefix up to ';#', and only the text after it is the
			// name: '7;#Budget.xlsx' becomes 'Budget' for a file and stays whole for a folder. A
			// value without ';#' gives an empty name, which is still passed on.
			FieldValue val = item.fieldValues.get("FileLeafRef");
			if (val != null) {
				String filename = val.value;
				if (!org.apache.commons.lang3.StringUtils.isEmpty(filename)) {
					filename = org.apache.commons.lang3.StringUtils.substringAfter(filename, ";#");
					if (!item.isBooleanTrue()) {
						filename = org.apache.commons.io.FilenameUtils.removeExtension(filename);  // strip out extension
					}
					args2.putString("existing_folder_name", filename);
				}
			}
			// Dialog 30 is the name prompt, created with id 22, so its answer returns to
			// onConfirmed under 22.
			createDialog(30, args2, 22);
			break;
		case 4:   // delete
			Bundle args3 = new Bundle();
			args3.putParcelable("doc_list_item", item);
			
			if (item.isBooleanTrue()) {   // folders with content can't be deleted
				// Only positive child counts block the delete; the message uses serverUrl as the
				// name.
				if ((item.itemChildCount > 0) || (item.folderChildCount > 0)) {
					showMessageDialog(null, String.format(getString(R.string.folder_cannot_be_deleted), item.serverUrl));
					break;
				}
			}
			
			// The message text depends on isFolderCreationEnabled; both variants use the Delete
			// button and come back to onConfirmed with id 3.
			if (spList.isFolderCreationEnabled()) {
				args3.putString("message", String.format(getString(R.string.confirm_delete_file_offline_msg), item.serverUrl, spList.title));
				args3.putString("pos_button_text", getString(R.string.delete));
			}
			else {
				args3.putString("message", String.format(getString(R.string.delete_file), item.serverUrl));
				args3.putString("pos_button_text", getString(R.string.delete));
			}
			createDialog(3, args3, 3);
			break;
		case 19:   // add to favourites
			addToFavourites(item, item.title);
			break;
		case 5:   // checkout
			// Runs as task 7; onCheckedOut treats result.selectedIndex 1 as success and reloads
			// the items.
			asyncTask = new SyncTask(7, this, new ListPickerLoader(site, siteUrl, item.encodedAbsUrl));
			asyncTask.execute();    
			
			break;
			
		case 6:   // undo checkout
			// Runs as task 8; onCheckoutUndone treats result.selectedPosition 1 as success.
			asyncTask = new SyncTask(8, this, new SiteAuthTask(site, siteUrl, item.encodedAbsUrl));
			asyncTask.execute();    
			
			break;
			
		case 9:   // checkin
			args.putParcelable("doc_list_item", item);
			args.putString("message", String.format(getString(R.string.confirm_checkin_msg), item.serverUrl));
			// spList.readOnly is passed as getVersionComments, which decides whether the confirm
			// dialog asks for comments; the answer comes back to onConfirmed with id 14.
			args.putBoolean("getVersionComments", spList.readOnly);
			createDialog(14, args, 14);
			
			break;
		case 8:
			// true opens the properties read-only (View), and case 7 opens them editable.
			openPropertiesEditor(item, true, types);   
			
			break;
			
		case 7:
			openPropertiesEditor(item, false, types);   
			
			break;
			
		case 10:
			// Downloads to the temp folder with post task 3, and onFileDownloaded then attaches
			// the file to a mail.
			downloadItem(item, false, MyApp.getTempDir().getAbsolutePath(), false, 3);
			
			break;
			
		case 11:
			// Sends only the link, so nothing is downloaded; the subject is the file name and the
			// body holds the encoded absolute URL.
			Intent i = FileUtils.createEmailIntent(null, item.serverUrl, String.format("URL:\n%s\n%s", 
					item.encodedAbsUrl, getString(R.string.sent_via_spconnect)), null);
			try {
				startActivity(i);
			}
			catch (ActivityNotFoundException e) {
				showMessageDialog(getString(R.string.cannot_send_file_title), 
						getString(R.string.no_app_send_file));
			}
			
			break;
			
		case 29:
			downloadItem(item, false, MyApp.getTempDir().getAbsolutePath(), false, 2);
			
			break;
			
		case 30:
			LocationCheckTask task = new LocationCheckTask(site, siteUrl, item.encodedAbsUrl);
			// Task 38 is not in onTaskStarted's list, so it shows no progress dialog.
			asyncTask = new SyncTask(38, this, task);
			asyncTask.execute();
			
			break;
			
		default:
			return false;
		}
		
		return true;
	}
	
	@Override 
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
		// Only mode 0 uses the menu resource; New Folder is hidden when the list doesn't allow
		// folder creation.
		if (mode == 0) {
			inflater.inflate(R.menu.docliboptionsmenu, optionsMenu);
			
			if (!spList.enableFolderCreation) { 
				optionsMenu.findItem(R.id.new_folder).setVisible(false);
			}
			
		    MenuItem  searchItem = optionsMenu.findItem(R.id.search);
		    SearchView searchView = (SearchView) searchItem.getActionView();
		    searchView.setSubmitButtonEnabled(true);
		    searchView.setIconifiedByDefault(false);
		    
		    EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
			try {
			    // Setting TextView's private mCursorDrawableRes to 0 makes the cursor draw in the
			    // text colour; if reflection fails, the stack trace is printed and the menu is
			    // built anyway.
			    Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
			    field.setAccessible(true);
			    field.set(searchEditText, 0);
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
			
		    if (null != searchView) {
		    	searchView.setOnQueryTextListener(new DocLibSearchQueryListener(this, searchItem));
		    }
		    
		    // Adds Logout with id 1000 only for connections whose authMode is 4.
		    if ((site != null) && (site.authMode == 4)) {
		    	optionsMenu.add(Menu.NONE, 1000, 1000, R.string.logout);
		    }
		}
		else if (mode == 1) {
			// Copy Here is id 1 and Cancel id 0, and both are always shown as actions;
			// onOptionsItemSelected matches on these ids.
			MenuItem menuItem = optionsMenu.add(0, 1, 0, "Copy Here");
			optionsMenu.add(0, 0, 0, "Cancel").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);  
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (mode == 0) {
			// Ids not handled in mode 0 go to the base class; in the other modes everything
			// returns true, so unknown items are consumed.
			switch (item.getItemId()) {
			case R.id.new_folder:
				createNewItem();
				break;
			case R.id.refresh:
				// true drops cached list data and images and restarts from the metadata load.
				loadList(true);
				break;
			case R.id.upload:
				if (MyApp.storageWritable)
					showUploadChoices();
				else
					showMessageDialog("", getString(R.string.external_storage_unavailable));
				break;
			case R.id.view:
				showViewSelection();
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
		else if (mode == 1) {
			switch (item.getItemId()) {
			case 1:   // copy here
				try {
					
					// Each URI is copied into the temp folder under its own base name, and the
					// copies are uploaded together as task 36; onFilesUploaded then deletes them
					// and finishes the activity.
					if (copyUris != null) {
						ArrayList<File> files = new ArrayList<File>();
						for (Uri uri : copyUris) {
							String filename = FileUtils.getFileNameFromUri(getActivity(), uri);
							if (org.apache.commons.lang3.StringUtils.length(filename) > 0) {
								File tempDir = MyApp.getTempDir();
								// new File(filename).getName() drops any directory part, and
								// isInDirectory checks the canonical result, so a name such as
								// '..' is rejected instead of resolving to the temp folder's
								// parent.
								File dest = new File(tempDir, new File(filename).getName());
								if (!isInDirectory(tempDir, dest)) {
									showMessageDialog((String) null, "Unable to retrieve filename");
									continue;
								}
								
								// Any failure to open or copy a URI throws out of the loop, so the
								// remaining files and the batch upload are skipped and the
								// exception message is shown.
								FileDescriptor fd = getActivity().getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor();
								FileInputStream is = new FileInputStream(fd);
									
								org.apache.commons.io.FileUtils.copyInputStreamToFile(is, dest);
								
								if (dest.exists()) {
									files.add(dest);
								}
							}
							else {
								showMessageDialog((String) null, "Unable to retrieve filename");
							}
						}
						
						uploadFiles(files, "");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					
					showMessageDialog((String) null, e.getMessage());
				}
				
				break;
			case 0:   // cancel
				getActivity().finish();
				
				break;
			}
		}
		else if (mode == 2) {
			switch (item.getItemId()) {
			case 0:   // add
				// Adds the ticked items to nodeContainer, then pops back to the entry tagged
				// start_favourite_fragment.
				addCheckedToFavourites();
				popBackStack("start_favourite_fragment");
				break;
			case 1:   // cancel
				popBackStack("start_favourite_fragment");
				break; 
			}
		}
		
		return true;
	}
	
	/**
	 * Canonical paths resolve '..' and symbolic links; a separator is added to the base so that
	 * '/data/ab' does not count '/data/abc/x' as inside it.
	 */
	private static boolean isInDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	public void showUploadChoices() {
		// The order here is the selection index that onChoiceSelected switches on: 0 local files,
		// 1 gallery, 2 photo, 3 video.
		final ArrayList<String> choices = new ArrayList<String>();
		choices.add(getString(R.string.local_files));
		choices.add(getString(R.string.gallery));
		choices.add(getString(R.string.take_photo));
		choices.add(getString(R.string.take_video));
		
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.pick_file));
		args.putStringArrayList("Choices", choices);
		
		createDialog(22, args, 22);
	}
	
	/**
	 * Builds the same bookmarks as getSelectedBookmarks, but attaches each one to nodeContainer
	 * instead of returning them; entries whose value is false are skipped.
	 */
	private void addCheckedToFavourites () {
        for (Map.Entry<Integer, Boolean> entry : checkedItems.entrySet()) {
			if (entry.getValue()) { 
				int pos = entry.getKey();
				ListItem item = docListState.items.get(pos);
				
				SiteBookmark bookmark;
				if (item.isBooleanTrue()) {
					String viewName = "";
					if (currentView != null) {
						viewName = currentView.name;
					}
					bookmark = new ListBookmark(0, item.serverUrl, 
							"", site.id, siteUrl, spList.rootFolder, 
							spList.templateId, item.encodedAbsUrl, viewName, -1, 0);
				}
				else {   // actually a file
					bookmark = new FileBookmark(0, item.serverUrl, 
							"", site.id, siteUrl, spList.rootFolder, 
							item.itemId, item.contentTypeId, item.fileSizeDisplay, 0);
				}
				
				attachItem(bookmark, nodeContainer);
			}
        }
	}

	@Override
	public List<BookmarkNode> getSelectedBookmarks() {
		// Positions in checkedItems index docListState.items; folders become ListBookmarks
		// carrying the current view's name, and everything else becomes a FileBookmark.
		List<BookmarkNode> nodes = new ArrayList<BookmarkNode>();
        for (Map.Entry<Integer, Boolean> entry : checkedItems.entrySet()) {
        	Log.v(TAG, "key = " + entry.getKey() + ", value = " + entry.getValue());
			if (entry.getValue()) { 
				int pos = entry.getKey();
				ListItem item = docListState.items.get(pos);
				
				SiteBookmark bookmark;
				if (item.isBooleanTrue()) {
					String viewName = "";
					if (currentView != null) {
						viewName = currentView.name;
					}
					bookmark = new ListBookmark(0, item.serverUrl, 
							"", site.id, siteUrl, spList.rootFolder, 
							spList.templateId, item.encodedAbsUrl, viewName, -1, 0);
				}
				else {   // actually a file
					bookmark = new FileBookmark(0, item.serverUrl, 
							"", site.id, siteUrl, spList.rootFolder, 
							item.itemId, item.contentTypeId, item.fileSizeDisplay, 0);
				}
				
				nodes.add(bookmark);
			}
		}
		
		return nodes;
	}
	
	@Override
	public void onConfirmed(Bundle args, int which) {
		// Replace confirmed: the download is repeated with checkExisting false so it doesn't ask
		// again; a null item means the request came from downloadUrl, whose arguments carry a
		// filename and URL instead.
		if (which == 6) {   // overwrite file
			ListItem item2 = (ListItem) args.getParcelable("doc_list_item");
			String dir = args.getString("dir");
			int postTask = args.getInt("post_task");
			if (item2 != null) {
				downloadItem(item2, false, dir, false, postTask);
			}
			else {   // get doc from url
				String filename = args.getString("filename");
				String encodedAbsUrl = args.getString("encoded_abs_url");
				downloadUrl(filename, encodedAbsUrl, dir, false, postTask);
			}
		}
		else if (which == 3) {   // delete item
			ListItem item2 = (ListItem) args.getParcelable("doc_list_item");
			
			// Runs as task 4 with the item's URL and id; onDeleted reloads the items on success.
			asyncTask = new SyncTask(4, this, new DeleteResult(site, spList.rootFolder, 
	    			siteUrl, item2.encodedAbsUrl, item2.itemId));
		    asyncTask.execute();
		}
		else if (which == 2) {   // upload file
			String comments = args.getString("comments");
			File file = (File) args.getSerializable("file");
			ListItem item = (ListItem) args.getParcelable("doc_list_item");
			
			uploadFile(file, item, comments, false, 3);
		}
		else if (which == 18) {   // upload file and delete temp file
			String comments = args.getString("comments");
			File file = (File) args.getSerializable("file");
			ListItem item = (ListItem) args.getParcelable("doc_list_item"); 
			
			uploadFile(file, item, comments, true, 3);
		}
		else if (which == 14) {   // check in
			ListItem item = (ListItem) args.getParcelable("doc_list_item"); 
			String comments = args.getString("comments");
			
			// Runs as task 6 with the comments the dialog collected; onCheckedIn reloads the items
			// on success.
			asyncTask = new SyncTask(6, this, new CheckInRequest(site, siteUrl, item.encodedAbsUrl, comments));
            asyncTask.execute();
		}
		else if (which == 17) {   // local file picked
			File file = (File) args.getSerializable("file");
			// A file picked in the browser still goes through the upload confirm in
			// uploadLocalFile.
			if (file != null) uploadLocalFile(file);
		}
		else if (which == 29) {   // view selected
			// The first selection's value is matched against each view's display name; the match's
			// internal name is saved for this site and list before the items reload.
			final ArrayList<StringPairParcelable> selections = args.getParcelableArrayList("selections");
			if (selections != null) {
				if (views != null) {
					for (ViewInfo view : views) {
						if (org.apache.commons.lang3.StringUtils.equals(view.displayName, selections.get(0).value)) {
							ListTable.getInstance().saveViewId(view.name, site.id, spList.rootFolder);
							currentView = view;
						}
					}
				}
				
				loadList(false);  // reload
			}
		}
		else if (which == 22) {
			// The name prompt opened for Rename reports with id 22; a non-empty password value
			// starts downloadProtected for that item.
			ListItem item = (ListItem) args.getParcelable("listitem");
			String password = args.getString("password");
			if (!org.apache.commons.lang3.StringUtils.isEmpty(password)) {
				downloadProtected(item, password);
			}
		}
		else if (which == 38) {
			// The bundle already holds DownloadFilesFragment's arguments, built by copyFileTo
			// before it asked dialog 38.
			startFragment(this, DownloadFilesFragment.class.getName(), args);
		}
	}
	
	@Override
	public void onDeclined(Bundle args, int which) {
		// Cancelling the progress dialog (id 1) cancels the running task. onTaskFinished then
		// returns early on cancelled without acting on a partial result.
		if (which == 1) {   // progress dialog
			AsyncTask task = this.asyncTask;
			if (task != null) {
				task.cancel(true);
				this.asyncTask = null;
			}
		}
		else if (which == 18) {
			deleteTempFile();
		}
	}
	
	@Override
	public void onChoiceSelected(Bundle passthruArgs, int selection) {
		if (selection == 0) {
			// Selection 0 opens the local file browser (dialog 17), whose pick comes back to
			// onConfirmed with id 17.
			createDialog(17, new Bundle(), 17);
		}
		else if (selection == 1) {
			// Show image gallery
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Launched through the parent fragment with request 18; onActivityResult handles 18,
			// 19 and 20.
			getParentFragment().startActivityForResult(intent, 18);
		}
		else if (selection == 2) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			// With no output URI or no camera app, nothing is launched and no message is shown.
			cameraPhotoUri = FileUtils.createMediaUri(getActivity(), 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
			
			// Check that this is available
			if (cameraPhotoUri != null) {
				// Ensure that there's a camera activity to handle the intent
			    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			    	getParentFragment().startActivityForResult(intent, 19);
			    }
			}
		}
		else if (selection == 3) {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			
			cameraVideoUri = FileUtils.createMediaUri(getActivity(), 1);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoUri);
			
			// Check that this is available
			if (cameraVideoUri != null) {
				// Ensure that there's a camera activity to handle the intent
			    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			    	getParentFragment().startActivityForResult(intent, 20);
			    }
			}
		}
	}
	
	@Override
	public void onViewSelected(int index, int viewCount, Bundle passthruArgs, int selection) {
		String viewName;
		// An index of 0 or more selects views[index]; -1 selects the default view and saves an
		// empty name, which selectDefaultView later resolves to the default. Other negative values
		// save an empty name but keep currentView.
		if (index >= 0) {
			ViewInfo selectedView = views.get(index);
			viewName = selectedView.name;
			currentView = selectedView;
		}
		else if (index == -1) {
			currentView = defaultView;
			viewName = "";
		}
		else {
			viewName = "";
		}

		ListTable.getInstance().saveViewId(viewName, site.id, spList.rootFolder);
		currentViewName = viewName;

		this.viewCount = viewCount;
		// The field count is saved for this site and list, then the items reload with the chosen
		// view.
		ListTable.getInstance().saveDisplayPropertiesCount(viewCount, site.id, spList.rootFolder);
		
		loadList(false);  // reload
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is RESULT_OK and 0 is RESULT_CANCELED.
		if (resultCode == -1) {
			if (requestCode == 1) {
				data.getStringExtra("RESULT_PATH");
			}
			else if (requestCode == 2) {
				data.getStringExtra("RESULT_PATH");
			}
			else if (requestCode != 5) {
				// OK results for requests 6, 7, 11 and 17 must carry an UpdateListItemResult, and
				// the items reload only when its call succeeded.
				if ((requestCode != 7) && (requestCode != 6) && (requestCode != 11) && (requestCode != 17)) {
					if ((requestCode == 18) && (data != null)) {   // picked from gallery
						Uri uri = data.getData();
						// _data is the MediaStore column that holds the file path, so the picked
						// image is uploaded from that path.
						String[] projection = {"_data"};
						Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
						cursor.moveToFirst();
						String path = cursor.getString(cursor.getColumnIndex(projection[0]));
						cursor.close();
						uploadLocalFile(new File(path));
					}
					else if (requestCode == 19) {   // photo taken
						uploadLocalFile(new File(cameraPhotoUri.getPath()));
					}
					else if (requestCode == 20) {   // video taken
						uploadLocalFile(new File(cameraVideoUri.getPath()));
					}
				}
				else if (((UpdateListItemResult) data.getParcelableExtra("UpdateListItemResult")).call.isSuccess()) {
					loadList(false);
				}
			}
		}
		else if (resultCode == 0) {
			// Request 11 is cancelled when PropertiesFragment closes. If it had checked the file
			// out itself and every required field is now filled, the file is checked in with its
			// comments; otherwise the items just reload.
			if (requestCode == 11) {
				if (data != null) {
					ListItem item = (ListItem) data.getParcelableExtra("ListItem");
					ArrayList types = data.getParcelableArrayListExtra("ContentTypes");
					if (data.getBooleanExtra("AutoCheckedOut", false) && (item != null)
							&& (types != null) && !DocumentUtils.hasEmptyRequiredField(item, types)) {
						String comments = data.getStringExtra("Comments");
						asyncTask = new SyncTask(6, this, new CheckInRequest(site, siteUrl, item.encodedAbsUrl, comments));
						asyncTask.execute();
						return;
					}
				}
				loadList(false);
			}
			else if (requestCode == 5) {   // returned from viewing an opened document
				// The viewer app returned, so an edit to the temp copy can now be detected.
				uploadModifiedFile();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request 0 comes from the storage checks in the download and copy methods; a result of 0
		// means granted. When every permission is granted only a toast appears, and the user
		// repeats the action; a denial posts PermissionDeniedRunnable after 100 ms.
		if (requestCode == 0) {
			boolean allGranted = true;
			for (int result : grantResults) {
				if (result != 0) {
					allGranted = false;
					break;
				}
			}
			
			if (allGranted) {
				Toast.makeText(MyApp.getAppContext(), getString(R.string.external_storage_permissions_granted), Toast.LENGTH_SHORT).show();
				return;
			}
			
			new Handler().postDelayed(new PermissionDeniedRunnable(this), 100L);
		}
	}
	
	public void loadList(boolean loadFields) {
		// true drops this list's cached data and every cached image, in memory and on disk, and
		// restarts from task 32 so that fields, types and views are fetched again. false reloads
		// only the items, as task 9 with the current view.
		if (loadFields) {
			DataManager.getInstance().deleteListData(site.id, spList.rootFolder);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
			asyncTask = new SyncTask(32, this, new ListLoadTask(site, siteUrl, 
					spList.rootFolder, MyApp.useCache));
			asyncTask.execute();
		}
		else {
			int pageSize = MyApp.pageSize;
			DownloadListItemsRunnable task;
			asyncTask = new SyncTask(9, this, 
					task = new DownloadListItemsRunnable(spList, folderUrl,
					null, pageSize, "", contentTypes, currentView, 
					true, (mode == 1), 
					pageToken));
	        asyncTask.execute(); 
		}
	}
	
	@Override
	public void onTaskStarted(int id) {
		Bundle args = new Bundle();
		
		// These ids show progress dialog 1. createDialog first dismisses any dialog with the same
		// tag, so starting task 9 right after task 32 replaces the progress dialog rather than
		// stacking a second one.
		switch (id) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 12:
		case 21:
		case 22:
		case 30:
		case 32:
		case 36:
		case 37:
		case 39:
			// show the progress dialog
			createDialog(1, null, 0);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onTaskFinished(int taskId, Runnable taskObj, Boolean cancelled) {
		// Cleared first so that a later cancel can't reach a finished task; a cancelled task's
		// result is discarded.
		asyncTask = null;
		
		if (cancelled) return;
		
		// Each case casts taskObj to the class its starter created, so a new task id has to be
		// paired with the matching task class here.
		switch (taskId) {
		case 12:   // search
			dismissFragment(1);
			onSearchCompleted((SearchTask) taskObj);
			break;
		case 21:
		case 32:   // list fields, content types and views
			onListLoaded((ListLoadTask) taskObj);
			break;
		case 24:
		case 30:
		case 39:
			dismissFragment(1);
			loadList(false);
			break;
		case 34:
			dismissFragment(1);
			onItemLoaded((ItemLoadTask) taskObj);
			break;
		case 2:
		case 23:   // download
			dismissFragment(1);
			onFileDownloaded((FileDownloadTask) taskObj);
			break;
		case 3:   // upload
			dismissFragment(1);
			onFileUploaded((SingleFileUploadTask) taskObj, taskId);
			break;
		case 4:   // delete
			dismissFragment(1);
			onDeleted((DeleteResult) taskObj);
			break;
		case 5:
		case 26:
		case 27:
			dismissFragment(1);
			onListItemsLoaded((DownloadListItemsRunnable) taskObj, true);
			break;
		case 6:
		case 37:   // check in
			dismissFragment(1);
			onCheckedIn((CheckInRequest) taskObj, taskId);
			break;
		case 7:   // check out
			dismissFragment(1);
			onCheckedOut((ListPickerLoader) taskObj);
			break;
		case 8:   // undo check out
			dismissFragment(1);
			onCheckoutUndone((SiteAuthTask) taskObj);
			break;
		case 9:   // list items
			dismissFragment(1);
			DownloadListItemsRunnable task = (DownloadListItemsRunnable) taskObj;
			// includeFolders decides whether docListState.items is cleared before the new page is
			// added.
			onListItemsLoaded(task, task.includeFolders);
			break;
		case 36:   // multiple uploads
			onFilesUploaded((UploadDocsBatchTask) taskObj);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemChanged(ListItem item) {
		// Any item change reported through ItemChanges reloads the items with the current view.
		loadList(false);
	}
	
	@Override
	public void onItemUpdated(ListItem item) {
		loadList(false);
	}
    
    private void downloadProtected(ListItem item, String password) {
    	try {
			String folderPath;
			// Uses the folder's URL path, or the list web URL's path at the root, plus the name
			// after ';#' in FileLeafRef. A folder path of /sites/a/Docs and '4;#Plan.docx' give
			// '/sites/a/Docs/Plan.docx', with no scheme or host.
			if (!org.apache.commons.lang3.StringUtils.isEmpty(folderUrl)) {
				folderPath = folderUrl;
			}
			else {
				folderPath = spList.webUrl;
			}
			String folderPathOnly = (new URL(folderPath)).getPath();  
			
			String url = "";
			FieldValue fieldValue = item.fieldValues.get("FileLeafRef");
			if (fieldValue != null) {
				String filename = fieldValue.value;
				if (!org.apache.commons.lang3.StringUtils.isEmpty(filename)) {
					url = String.format("%s/%s", folderPathOnly, org.apache.commons.lang3.StringUtils.substringAfter(filename, ";#"));
				}
			}
			
			// Nothing runs without both a URL and a password; task 39 reloads the items when it
			// finishes, and any exception such as a malformed URL is only logged.
			if (!org.apache.commons.lang3.StringUtils.isEmpty(url) && !org.apache.commons.lang3.StringUtils.isEmpty(password)){
				// attempt connect
				ConnectTask task = new ConnectTask(site, siteUrl, spList.rootFolder, item.itemId, url, password);
				asyncTask = new SyncTask(39, this, task);
				asyncTask.execute();  
			}
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
	void search(String query, int startIndex) {
		boolean useBasicSearch = SiteDatabase.getInstance().isUseBasicSearch(site.id);
		// Sites whose stored version is 14 or below are searched within the decoded list web URL;
		// newer ones within the list's root folder. The query runs as task 12 with a fixed 80 and
		// the 1-based start index.
		String scope = (SiteDatabase.getInstance().getSharePointVersion(site.id) <= 14) ? URLDecoder.decode(spList.webUrl) : spList.rootFolder;
		asyncTask = new SyncTask(12, this, new SearchTask(site, siteUrl, scope, query, 80, startIndex, useBasicSearch));
		asyncTask.execute();
	}
	
	private void onSearchCompleted(SearchTask task) {
		// Only status 1 switches to the search page; any other status leaves the results as they
		// were.
		if (task.status == 1) {
			this.showPage(1);  // switch to page 2 (search list page)
			
			final List<SearchResultItem> items = task.result._SearchResultItems;
			
			int pagesize = items.size();
			// A start index of 1 means a new search, so the old results are cleared; the index
			// then advances by the number returned: 1 plus 80 results gives 81 for the next page.
			if (searchStartIndex == 1) searchResults.clear();
			
			searchStartIndex += pagesize;  
			
			// Wiki page library items are kept as they are; document library items only when they
			// are documents; any other item only when its path has an ID query parameter, which is
			// copied into owsId. Items whose path fails to parse are logged and dropped.
			for (SearchResultItem item : items) {
				// For wiki doc libs, add directly
				if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(item.contentClass, "STS_ListItem_WebPageLibrary")) {
					searchResults.add(item);
					continue;
				}
				
				if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(item.contentClass, "STS_ListItem_DocumentLibrary")) {
					if (item.isDocument) {
						searchResults.add(item);
					}
					continue;
				}
				
        		try {
        			URI uri = new URI(FileUtils.encodeUrl(item.path));
        			List<NameValuePair> pairs = URLEncodedUtils.parse(uri, "UTF-8");
    				
        			for (NameValuePair pair : pairs) {
	        			if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(pair.getName(), "ID")) {
	        				item.owsId = pair.getValue();
	        				
	        				// Picture results take the item path's host for their thumbnail URL
	        				// while keeping its protocol, port and file. Their path query is cut
	        				// down to ID alone: '...?ID=5&Source=x' becomes '...?ID=5'. A '?' is
	        				// sure to exist, because the ID came from the query.
	        				if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(item.contentClass, "STS_ListItem_PictureLibrary")) {
	        					if (!org.apache.commons.lang3.StringUtils.isEmpty(item.pictureThumbnailUrl) && !org.apache.commons.lang3.StringUtils.isEmpty(item.path)) {
	        						String host = new URL(item.path).getHost();
		            				URL url2 = new URL(item.pictureThumbnailUrl);
		            				
		            				item.pictureThumbnailUrl = new URL(url2.getProtocol(), host, url2.getPort(), url2.getFile()).toString();
	        					}
	        					
	        					if (item.path != null) {
		        					String newPath = item.path.substring(0, item.path.lastIndexOf("?"));
		        					
									List<NameValuePair> nvps = new LinkedList<NameValuePair>();
									nvps.add(new BasicNameValuePair("ID", item.owsId));
									
		        					newPath += "?" + URLEncodedUtils.format(nvps, "utf-8");
		        					item.path = newPath;
	        					}
	        				}
	        				
	        				searchResults.add(item);
	        				
	        				break;
	        			}
        			}
        			
        		} catch (Exception ex) {
        			Log.v(TAG, "ex = " + ex);
        		}
			}
			
			searchAdapter.notifyDataSetChanged();
		}
	}
	
	private void onFileDownloaded(FileDownloadTask task) {
		if (task.status == 1) {
			// The post-download action travels in task.listener as an Integer: 2 open, 3 mail, 4
			// copy toast, 5 return the URL.
			int postTask = (Integer) task.listener;
			
			if (postTask == 2) {   // open
				// The download may finish after the fragment has detached, and the dialogs and
				// intents below need an activity.
				if (getActivity() == null) return;
				
				String extension = FileUtils.getFileExtension(task.url);
				
				String mimeType = FileUtils.getMimeType(extension);
				// Opening needs both a known MIME type for the extension and an app that can
				// handle it; otherwise a message names the extension and type.
				if (mimeType != null) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(task.file), mimeType);
					
					if (FileUtils.isIntentResolvable(getActivity(), intent)) {
						// save reference to file to upload changes or delete it later
						openedItem = (ListItem) task.callback;
						tempFile = task.file;
						tempFileLastModified = tempFile.lastModified();
						fileOpened = true;
						getParentFragment().startActivityForResult(intent, 5);
					}
					else {
						showMessageDialog(getString(R.string.cannot_view_file_title), 
								getString(R.string.no_app_open_file) + "(ext = '" + extension + "', mimetype = " + mimeType + ")");
					}
				}
				else {
					showMessageDialog(getString(R.string.cannot_view_file_title), 
							getString(R.string.no_app_open_file) + "(ext = '" + extension + "', mimetype = " + mimeType + ")");
				}
			}
			else if (postTask == 3) {   // email
				if (getActivity() == null) return;
				
				try {
					ListItem item = (ListItem) task.callback;
					String subject = item.serverUrl;
					String body = getString(R.string.default_email_file_body);
					Intent i = FileUtils.createEmailIntent(task.file, subject, body, null);
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					showMessageDialog(getString(R.string.cannot_send_file_title), 
							getString(R.string.no_app_send_file));
				}
				catch (Exception e) {
					e.printStackTrace();
					
					showMessageDialog(getString(R.string.generic_error_title), 
							getString(R.string.generic_error_msg));
				}
			}
			else if (postTask == 4) {   // copy
				Toast.makeText(getActivity(), R.string.copy_succeeded, Toast.LENGTH_LONG).show();
			}
			else if (postTask == 5) {   // return to doc chooser
				// Mode 4 only: the URL goes to the callback, and the parent is dismissed, so the
				// parent must be a DialogFragment.
				if (callback != null) callback.onResult(task.url);
				
				((DialogFragment) getParentFragment()).dismiss();
			}
		}
		else {
			// The error message names the file taken from the requested URL.
			if (getActivity() == null) return;
			showMessageDialog(getString(R.string.doc_read_error), String.format(
					getString(R.string.error_retrieving_doc), FileUtils.getFileName(task.url)));
		}
	}
	
	private void onListLoaded(ListLoadTask task) {
		int pageSize = MyApp.pageSize;

		if (task.status == 1) {
	    	// check for listpath value
	    	if (!org.apache.commons.lang3.StringUtils.isEmpty(task.title)) {
	    		try {
	    			URL url = new URL(this.siteUrl);
	    			String urlProtocol = url.getProtocol();
	    			
	    			String authority = url.getAuthority();	
	    			URI uri = new URI(urlProtocol, authority, task.title, null, null);
	    			spList.webUrl = uri.toASCIIString();
	    			
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    		}
	    	}
	    	
	    	final List<CategoryField> fields = task.fields;
	    	fieldsByName = new HashMap<String, CategoryField>();
	    	for (CategoryField field : fields) {
	    		fieldsByName.put(field.name, field);
	    	}
	    	
	    	// get content types
	    	contentTypes = task.items;
	    	
	    	contentTypesById = new HashMap<String, ContentType>();
	    	for (ContentType type : contentTypes) {
	    		contentTypesById.put(type.contentTypeId, type);
	    	}
	    	
	    	views = task.results;
	    	
	    	// Has to run before task 9 starts, because it sets the currentView that the item load
	    	// uses.
	    	selectDefaultView();
	    	
	    	final DownloadListItemsRunnable task2;
	    	asyncTask = new SyncTask(9, this, 
	    			task2 = new DownloadListItemsRunnable(spList, folderUrl,
	    			null, pageSize, "", contentTypes, currentView, 
	    			true, (mode == 1), pageToken));
	        asyncTask.execute();   // load files and folders 
		}
		else {
			// On failure no item load starts; the exception message is appended when there is one.
			String text = "Error initializing list.";
			Exception e = task.error;
			
			if ((e != null) && !org.apache.commons.lang3.StringUtils.isEmpty(e.getMessage())) {
				text += " " + task.error.getMessage();
			}
			
			showMessageDialog("Error initializing list", text);
		}
	}
	
	private void selectDefaultView() {
		if (views == null) return;
		if (views.size() == 0) return;
		
		String initialViewName = "";
		// Priority order: the bookmark's view name, then the name saved in ListTable, then the
		// view flagged isDefault, then the first view. If several views match or are flagged, the
		// last one in the list wins.
		if (!org.apache.commons.lang3.StringUtils.isEmpty(bookmarkViewId)) {
			initialViewName = bookmarkViewId;  // may have bookmark view name
		}
		else { // get view name that was used in the last viewing
			currentViewName = ListTable.getInstance().getViewId(site.id, spList.rootFolder);
			initialViewName = currentViewName;
		}
		ViewInfo initialView = null;
		
		defaultView = views.get(0);
		for (ViewInfo view : views) {
			if (org.apache.commons.lang3.StringUtils.equals(view.name, initialViewName)) {
				initialView = view;
			}
			if (view.isDefault) defaultView = view;
		}
		
		if (initialView == null) initialView = defaultView;
		
		currentView = initialView;
		
		// The field count follows the same rule: the bookmark's value if given, otherwise the one
		// saved for this site and list.
		if (bookmarkViewFieldCount != null) {
			viewCount = Integer.valueOf(bookmarkViewFieldCount);
		}
		else {
			viewCount = ListTable.getInstance().getDisplayPropertiesCount(site.id, spList.rootFolder);
		}
	}
	
	private void onListItemsLoaded(DownloadListItemsRunnable task, boolean clear) {
		if (task.status == 1) {
			final SiteListing p = task.response;
			
			// clear is false when a further page is appended under the ones already loaded.
			if (clear) docListState.items.clear();
    		docListState.items.addAll(p.items);
			
			docListState.title = p.title;  // no more pages if empty
			
			// An empty title marks the last page, so the more button is hidden and
			// docListState.checked is set; otherwise the button stays available for the next page.
			if (org.apache.commons.lang3.StringUtils.isEmpty(p.title)) {
				// There are no more pages to retrieve
				moreButton.setVisibility(View.GONE);
				hasMorePages = false;
				docListState.checked = true;
			}
			else {
				// More pages available
				moreButton.setVisibility(View.VISIBLE);
				hasMorePages = true;
			}
			
			if (spList.templateId == 109) {   // picture library
				pictureAdapter.notifyDataSetChanged();
			}
			else {
				docListAdapter.notifyDataSetChanged();
			}
			
			// The options menu is rebuilt after each load.
			if (getActivity() != null) getActivity().invalidateOptionsMenu();
			
			// A modified document left from a viewer session is offered for upload once the list
			// is current again.
			uploadModifiedFile();   // upload modified file content to same doc library
		}
		else {
			String errorTitle = getString(R.string.error_retrieving_list_items_title);
			String text = getString(R.string.error_retrieving_list_items);
			
			Exception ex = task.exception;
			if ((ex != null) && !org.apache.commons.lang3.StringUtils.isEmpty(ex.getMessage())) {
				text += " " + task.exception.getMessage();
			}
			else {   // Soap fault object
				SoapFault e = task.call.soapFault;
				if (e != null) {
					if (!org.apache.commons.lang3.StringUtils.isEmpty(e.errorString)) {
						text += String.format("\nError code: %s\nError String: %s", e.errorCode, e.errorString);
					}
					else if (!org.apache.commons.lang3.StringUtils.isEmpty(e.faultString)) {
						text += String.format("\nFault code: %s\nFault string: %s", e.faultCode, e.faultString);
					}
				}
			}
			
			showMessageDialog(errorTitle, text);
		}
	}
	
	private void onItemLoaded(ItemLoadTask task) {
		if (task.status == 1) {
			// defaultItemId carries the menu id given in onContextItemSelected, so the loaded
			// headerItem goes down the same path a list row would.
			int actionId = (Integer) task.defaultItemId;
			
			if (getActivity() == null) return;
			
			performItemAction(task.headerItem, actionId);
		}
		else {
			getActivity();
		}
	}
	
	private void onFileUploaded(SingleFileUploadTask task, int taskId) {
		Bundle args = task.arguments;
		if (args != null) {
			// The temp file is deleted only when the upload succeeded, so a failed upload keeps
			// the edited copy.
			boolean deleteTempFile = args.getBoolean("delete_temp_file", false);
			if (deleteTempFile && (task.status == 1)) {
				deleteTempFile();
			}
		}
		
		// With reviewDocProps off and all required fields filled: an item still checked out after
		// a not-found or locked upload is checked in with the upload comment (task 6); otherwise
		// the items reload and a toast appears. Otherwise PropertiesFragment opens with the
		// refreshed item.
		if (task.status == 1) {
			if (!MyApp.reviewDocProps && !DocumentUtils.hasEmptyRequiredField(task.refreshedItem, contentTypes)) {
				if (task.itemNotFound || task.locked) {
					if (!org.apache.commons.lang3.StringUtils.isEmpty(task.refreshedItem.checkedOutUserId)) {
						asyncTask = new SyncTask(6, this, new CheckInRequest(site, siteUrl, task.refreshedItem.encodedAbsUrl, 
	    						task.comments));
	                    asyncTask.execute();    
					}
					else {
						loadList(false);
						
						Toast.makeText(getActivity(), getString(R.string.file_upload_success_2), Toast.LENGTH_LONG).show();
					}
				}
				else {
					loadList(false);
					
					Toast.makeText(getActivity(), getString(R.string.file_upload_success_2), Toast.LENGTH_LONG).show();
				}
			}
			else {   // has empty fields
				Bundle args2 = new Bundle();
				args2.putParcelable("Site", site);
				args2.putInt("view_page_index", pageIndex);
				args2.putInt("mode", mode);
				args2.putString("SiteUrl", siteUrl);
				args2.putParcelable("SPList", spList);
				args2.putString("FolderUrl", folderUrl);
				args2.putString("ContentTypeID", task.refreshedItem.contentTypeId);
				args2.putString("FileRef", task.refreshedItem.encodedAbsUrl);
				args2.putString("Comments", task.comments);
				args2.putParcelable("ListItem", task.refreshedItem);
				
				// Base type 2 types are excluded here too, as in performItemAction.
				ArrayList<ContentType> contentTypes2 = new ArrayList<ContentType>();
		    	for (ContentType type : contentTypes) {
					if (type.getBaseType() != 2)
						contentTypes2.add(type);
				}
		    	args2.putParcelableArrayList("ContentTypes", contentTypes2);
				args2.putBoolean("CheckinOnExit", task.locked);
				
				// Launch properties fragment
				String message;
				// The Update button is used unless the item is checked out and missing required
				// fields; in that case the header asks for the fields and the button checks the
				// file in.
				if (org.apache.commons.lang3.StringUtils.isEmpty(task.refreshedItem.checkedOutUserId) || !DocumentUtils.hasEmptyRequiredField(task.refreshedItem, contentTypes)) {
					message = String.format(getString(R.string.post_upload), task.refreshedItem.serverUrl);
					args2.putString("PosButtonText", getString(R.string.update));
				}
				else {
					message = getString(R.string.post_upload_missing_fields);
					
					args2.putString("PosButtonText", getString(R.string.checkin));
				}
				args2.putString("HeaderMessage", message);
				
				startFragment(this, PropertiesFragment.class.getName(), args2);
			}
		}
		else if (task.status == 100) {   // file locked
			if (getActivity() == null) return;
			
			String msgTitle = getString(R.string.upload_file_error_title);
			String msgText = String.format(getString(R.string.file_is_locked_msg), task.file.getName());
			showMessageDialog(msgTitle, msgText);
		}
		else {   // default error case
			if (getActivity() == null) return;
			
			String msgTitle = getString(R.string.upload_file_error_title);
			String msgText = String.format(getString(R.string.file_upload_error_msg), task.file.getName());
			
			if (!org.apache.commons.lang3.StringUtils.isEmpty(task.errorMessage)) {
				msgText = task.errorMessage;
			}
			else if ((task.error != null) && !org.apache.commons.lang3.StringUtils.isEmpty(task.error.getMessage())) {
				msgText = task.error.getMessage();
			}
			showMessageDialog(msgTitle, msgText);
		}
	}
	
	private void onFilesUploaded(UploadDocsBatchTask task) {
		Bundle status = task.resultBundle;
		
		// Deletes each temp copy that still exists, shows the success toast, posts FinishRunnable
		// after 500 ms and finishes the activity at once.
		for (File file : task.files) {
			if (file != null) {
				if (file.exists()) {
					Log.v(TAG, "deleting file " + file.getName());
					file.delete();
				}
			}
		}
		
		Activity activity = getActivity();
		if (activity != null) {
			Toast.makeText(getActivity(), getString(R.string.file_upload_success_2), Toast.LENGTH_LONG).show();
		}
		
		new Handler().postDelayed(new FinishRunnable(this), 500L);   // 500 ms
		
		if (activity != null)
			activity.finish();
	}
	
	private void onDeleted(DeleteResult task) {
		if (getActivity() == null) return;
		
		String action = getString(R.string.delete);
		// Success needs both a successful call and result code 0. Otherwise 401 gets the
		// unauthorized text, then a SOAP error string with its code, then resultMessage, then the
		// generic text.
		if (task.response.call.isSuccess() && (task.response.resultCode == 0)) {
			// refresh the document list
			String msg = String.format("%s %s", action, getString(R.string.is_successful));
			loadList(false);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
		else if (task.response.call.getStatusCode() == 401) {
			showMessageDialog(getString(R.string.unauthorized_error_title), getString(R.string.unauthorized_error_body));
		}
		else {
			SoapFault fault = task.response.call.soapFault;
			if ((fault != null) && !org.apache.commons.lang3.StringUtils.isEmpty(fault.errorString)) {
				showMessageDialog("Error", task.response.call.soapFault.errorString + "(" + task.response.call.soapFault.errorCode + ")");
			}
			else {
				String msg = getString(R.string.delete_doc_error_body);
		    	if (!org.apache.commons.lang3.StringUtils.isEmpty(task.response.resultMessage)) {
		    		msg = task.response.resultMessage;
		    	}
		    	
				showMessageDialog(getString(R.string.delete_doc_error_title), msg);
			}
		}
	}
	
	private void onCheckedIn(CheckInRequest task, int id) {
		if (getActivity() == null) return;
		
		String action = getString(R.string.checkin);
		String msg = "";
		String title = "";
		// checkedPosition 1 means success, which reloads the items and shows a toast; failures
		// pick their message as in onDeleted and show a dialog.
		if (task.result.checkedPosition == 1) {
			// refresh the document list
			msg = String.format("%s %s", action, getString(R.string.is_successful));
			loadList(false);
		}
		else if (task.result.call.getStatusCode() == 401) {
			title = getString(R.string.unauthorized_error_title);
			msg = getString(R.string.unauthorized_error_body);
		}
		else {
			SoapFault fault = task.result.call.soapFault;
			if ((fault != null) && !org.apache.commons.lang3.StringUtils.isEmpty(fault.errorString)) {
				title = "Error";
				msg = task.result.call.soapFault.errorString + "(" + task.result.call.soapFault.errorCode + ")";
			}
			else {
				title = getString(R.string.checkin_doc_error_title);
				msg = getString(R.string.checkin_doc_error_body);
			}
		}
		
		if (task.result.checkedPosition == 1) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			
			// Task 37 also closes the activity 500 ms after a successful check-in.
			if (id == 37) {
				new Handler().postDelayed(new ActivityFinishRunnable(this), 500L);   // 500 ms
			}
		}
		else {
			showMessageDialog(title, msg);
		}
	}
	
	private void onCheckedOut(ListPickerLoader task) {
		if (getActivity() == null) return;
		
		String action = getString(R.string.checkout);
		String msg = "";
		String title = "";
		// selectedIndex 1 means success; failures pick their message in the same order as
		// onCheckedIn.
		if (task.result.selectedIndex == 1) {
			// refresh the document list
			msg = String.format("%s %s", action, getString(R.string.is_successful));
			loadList(false);
		}
		else if (task.result.call.getStatusCode() == 401) {
			title = getString(R.string.unauthorized_error_title);
			msg = getString(R.string.unauthorized_error_body);
		}
		else {
			SoapFault fault = task.result.call.soapFault;
			if ((fault != null) && !org.apache.commons.lang3.StringUtils.isEmpty(fault.errorString)) {
				title = "Error";
				msg = task.result.call.soapFault.errorString + "(" + task.result.call.soapFault.errorCode + ")";
			}
			else {
				title = getString(R.string.checkout_doc_error_title);
				msg = getString(R.string.checkout_doc_error_body);
			}
		}
		
		if (task.result.selectedIndex == 1) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
		else {
			showMessageDialog(title, msg);
		}
	}
	
	private void onCheckoutUndone(SiteAuthTask task) {
		if (getActivity() == null) return;
		
		String action = getString(R.string.undo_checkout);
		String msg = "";
		String title = "";
		// selectedPosition 1 means success; failures pick their message in the same order as
		// onCheckedIn.
		if (task.result.selectedPosition == 1) {
			// refresh the document list
			msg = String.format("%s %s", action, getString(R.string.is_successful));
			loadList(false);
		}
		else if (task.result.call.getStatusCode() == 401) {
			title = getString(R.string.unauthorized_error_title);
			msg = getString(R.string.unauthorized_error_body);
		}
		else {
			SoapFault fault = task.result.call.soapFault;
			if ((fault != null) && !org.apache.commons.lang3.StringUtils.isEmpty(fault.errorString)) {
				title = "Error";
				msg = task.result.call.soapFault.errorString + "(" + task.result.call.soapFault.errorCode + ")";
			}
			else {
				title = getString(R.string.discard_checkout_doc_error_title);
				msg = getString(R.string.discard_checkout_doc_error_body);
			}
		}
		
		if (task.result.selectedPosition == 1) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
		else {
			showMessageDialog(title, msg);
		}
	}
	
	@Override
	public void onBookmarkAdded(BookmarkNode node, BookmarkFolder container) {
		// The chosen bookmark is attached only when both the node and its folder came back.
		if ((node != null) && (container != null)) {
			attachItem(node, container);
		}
	}
	
	private void showContentTypePicker(ArrayList<ContentType> types) {
		Bundle args = new Bundle();
		
		final ArrayList<StringPairParcelable> choices = new ArrayList<StringPairParcelable>();
		// Each choice's key is its index in types, as text; the types travel in the passthrough
		// bundle, so onChoiceSelected maps key '2' back to types.get(2).
		for (int i = 0; i < types.size(); i++) {
			choices.add(new StringPairParcelable(String.valueOf(i), types.get(i).name));
		}
		args.putParcelableArrayList("choices", choices);
		args.putString("title",  getString(R.string.content_type_prompt));
		
		Bundle passthrough = new Bundle();
		passthrough.putParcelableArrayList("content_types", types);
		args.putBundle("passthrough", passthrough);
		
		createDialog(9, args, 9);
	}
	
	@Override 
	public void onChoiceSelected(StringPairParcelable choice, Bundle passthru, int id) {
		if (id == 9) {
			ArrayList<ContentType> types = passthru.getParcelableArrayList("content_types");
			// Only dialog 9 is handled; the key is parsed back into an index into the passthrough
			// list.
			startNewForm(types.get(Integer.valueOf(choice.key).intValue()).contentTypeId, types);
		}
	}
	
	@Override
	public DialogFragment createDialog(int whichDialog, Bundle args, int id) {
		try {
			// Each dialog is tagged with its number, and any existing one under that tag is
			// dismissed first, so a repeat replaces rather than stacks. id becomes the target
			// request code the dialog reports back with. Unknown numbers go to the base class. Any
			// exception, such as showing after the state was saved, is printed and null is
			// returned.
			final String tag = Integer.toString(whichDialog);
			dismissFragment(whichDialog);
			
			DialogFragment dialog = null;
			
			if (whichDialog == 6) {   // file exists in local folder
				ListItem item = (ListItem) args.getParcelable("doc_list_item");
				String dir = args.getString("dir");
				String title = getString(R.string.replace_file);
				String message = String.format(getString(R.string.file_exists_in_local_folder_warning), dir);
				String posButtonText = getString(R.string.replace);
				String negButtonText = getString(R.string.cancel);
				
				dialog = ConfirmDialogFragment.newInstance(title, message, negButtonText, posButtonText, args);
				dialog.show(getFragmentManager(), tag);
				dialog.setTargetFragment(this, id);
				
				return dialog;
			}
			else if (whichDialog == 3) {   // confirm deletion
				String title = getString(R.string.confirm_file_deletion);
	            String message = args.getString("message");
	            String posButtonText = args.getString("pos_button_text");
	            if (org.apache.commons.lang3.StringUtils.isEmpty(posButtonText))  {
	            	posButtonText = getString(R.string.delete);
	            }
	            String negButtonText = getString(R.string.cancel);
	            
	            dialog = ConfirmDialogFragment.newInstance(title, message, negButtonText, posButtonText, args);
				dialog.show(getFragmentManager(), tag);
				dialog.setTargetFragment(this, id);
				
	            return dialog;
			}
			else if (whichDialog == 2) {   // confirm upload
				String message = args.getString("message");
				String posButtonText = args.getString("pos_button_text");
				if (org.apache.commons.lang3.StringUtils.isEmpty(posButtonText))  {
	            	posButtonText = getString(R.string.upload);
	            }
				boolean getVersionComments = args.getBoolean("getVersionComments");
				String negButtonText = getString(R.string.cancel);
				
				dialog = ConfirmDialog.newInstance(message, negButtonText, posButtonText, getVersionComments, args);
				dialog.show(getFragmentManager(), tag);
				dialog.setTargetFragment(this, id);
				return dialog;
			}
			else if (whichDialog == 18) {   // confirm upload of modified temp file
				String message = args.getString("message");
				String posButtonText = args.getString("pos_button_text");
				if (org.apache.commons.lang3.StringUtils.isEmpty(posButtonText))  {
	            	posButtonText = getString(R.string.upload);
	            }
				boolean getVersionComments = args.getBoolean("getVersionComments");
				String negButtonText = getString(R.string.no);  
				
				dialog = ConfirmDialog.newInstance(message, negButtonText, posButtonText, getVersionComments, args);
				// Can't be cancelled, so the user has to choose upload or no, and the no answer
				// reaches onDeclined, which deletes the temp copy.
				dialog.setCancelable(false);
				dialog.show(getFragmentManager(), tag);
				dialog.setTargetFragment(this, id);
				
				return dialog;
			}
			else if (whichDialog == 14) {   // confirm check in
				String message = args.getString("message");
				String posButtonText = getString(R.string.checkin);  
				String negButtonText = getString(R.string.cancel);
				
				dialog = ConfirmDialog.newInstance(message, negButtonText, posButtonText, args.getBoolean("getVersionComments"), args);
				dialog.show(getFragmentManager(), tag);
				dialog.setTargetFragment(this, id);
				
				return dialog;
			}
			else if (whichDialog == 17) {   // choose local document
				dialog = FileBrowser.newInstance(args);
				dialog.show(getFragmentManager(), tag);
				dialog.setTargetFragment(this, id);
				
				return dialog;
			}
			else if (whichDialog == 22) {   // pick upload source
				dialog = StringChoiceDialogFragment.newInstance(args);
				dialog.show(getFragmentManager(), tag);
				dialog.setTargetFragment(this, id);
				
				return dialog;
			}
			else if (whichDialog == 9) {   // content type choice
				String title = args.getString("title");
				dialog = ChoiceDialogFragment.newInstance(args.getParcelableArrayList("choices"), title, args.getBundle("passthrough"));
				dialog.setTargetFragment(this, id);
				dialog.show(getFragmentManager(), tag);
				return dialog;
			}
			else if (whichDialog == 29) {   // choose view
	            dialog = ViewSelectionDialog.newInstance(args.getStringArrayList("view_names"), 
	            		args.getInt("current_view_Index"), 
	            		args.getInt("view_count"), 
	            		(Bundle) args.getParcelable("passthrough"));
	            // Uses its own tag and request code 0 instead of the number and id.
	            dialog.setTargetFragment(this, 0);
		        dialog.show(getFragmentManager(), "ViewSelection");
		        
		        return dialog;
			}
			else if (whichDialog == 30) {   // specify name
				String existingName = args.getString("existing_folder_name");
				String title = getString(R.string.specify_name);
				String posButtonText = getString(R.string.rename);
				String negButtonText = getString(R.string.cancel);
				
				dialog = PasswordDialogFragment.newInstance(null, title, negButtonText, posButtonText, false, existingName, args);
				dialog.show(getFragmentManager(), tag);
				dialog.setTargetFragment(this, id);
				
				return dialog;
			}
			else if (whichDialog == 38) {   // no Wi-Fi: export over the mobile network?
				dialog = ConfirmDialogFragment.newInstance(getString(R.string.export_without_wifi_title), getString(R.string.export_without_wifi), 
						getString(R.string.cancel), getString(R.string.ok), args);
				dialog.show(getFragmentManager(), tag);
				dialog.setTargetFragment(this, id);
				
				return dialog;
			}
			return super.createDialog(whichDialog, args, id);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}
	
	void downloadItem(ListItem item, boolean useFileType, String dir, boolean checkExisting, int postTask) {
		ArrayList<String> permissions = new ArrayList<String>();
		// Missing storage permissions are requested with code 0 and nothing is downloaded; after
		// granting, the user has to start the action again.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		}
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		}
		if (permissions.size() > 0) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
		}
		else if (!MyApp.storageWritable) {
			showMessageDialog("", getString(R.string.external_storage_unavailable));
		}
		else {
			// The local name is the item's serverUrl inside dir. With checkExisting set and that
			// file present, dialog 6 asks to replace it, and onConfirmed repeats the call with
			// checkExisting false.
			File file = new File(dir, item.serverUrl);
			if (checkExisting && file.exists()) {
				Bundle args = new Bundle();
				args.putParcelable("doc_list_item", item);
				args.putString("dir", dir);
				args.putInt("post_task", postTask);
				createDialog(6, args, 6);
			}
			else {
				// useFileType downloads from the item's thumbnail URL instead of its absolute URL.
				// The picture adapter uses that field as the thumbnail source.
				String url = useFileType ? item.thumbnailUrl : item.encodedAbsUrl;
				FileDownloadTask task = new FileDownloadTask(site, url, new File(dir, item.serverUrl), item, postTask);
				// Task 2 carries the item and postTask through to onFileDownloaded.
				asyncTask = new SyncTask(2, this, task);
				asyncTask.execute();
			}
		}
	}
	
	/**
	 * Same as downloadItem, but for a URL and name with no ListItem; a replace confirmation comes
	 * back through onConfirmed's URL branch.
	 */
	void downloadUrl(String filename, String encodedAbsUrl, String dir, boolean checkExisting, int postTask) {
		ArrayList<String> permissions = new ArrayList<String>();
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		}
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		}
		if (permissions.size() > 0) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
		}
		else if (!MyApp.storageWritable) {
			showMessageDialog("", getString(R.string.external_storage_unavailable));
		}
		else {
			File file = new File(dir, filename);
			if (checkExisting && file.exists()) {
				Bundle args = new Bundle();
				args.putString("filename", filename);
				args.putString("encoded_abs_url", encodedAbsUrl);
				args.putString("dir", dir);
				args.putInt("post_task", postTask);
				createDialog(6, args, 6);
			}
			else {
				FileDownloadTask task = new FileDownloadTask(site, encodedAbsUrl, new File(dir, filename), null, postTask);
				asyncTask = new SyncTask(2, this, task);
				asyncTask.execute();
			}
		}
	}
	
	private void uploadFile(File file, ListItem item, String comments, boolean deleteTempFile, int taskId) {
		Log.v(TAG, "uploadFile(listitem = " + item + ")");
		String name = file.getName();
		Log.v(TAG, "Selected file = " + name);
		
		// The target URL is the current folder's URL, or the list web URL at the root, joined with
		// the file's own name.
		String url = org.apache.commons.lang3.StringUtils.isEmpty(folderUrl) ? FileUtils.joinUrl(spList.webUrl, name) : FileUtils.joinUrl(folderUrl, name);
		
		Bundle args = new Bundle();
		// The delete flag travels in the task's bundle to onFileUploaded; taskId selects the
		// finish handler, and every call in this file passes 3.
		args.putBoolean("delete_temp_file", deleteTempFile);
		asyncTask = new SyncTask(taskId, this, new SingleFileUploadTask(spList, folderUrl, item, file, url, contentTypes, comments, args));
		asyncTask.execute();
	}
	
	private void uploadFiles(ArrayList<File> files, String comments) {
		Bundle args = new Bundle();
		// Runs as task 36, which onFilesUploaded handles by deleting every file in the batch.
		args.putBoolean("delete_temp_file", true);
		asyncTask = new SyncTask(36, this, new UploadDocsBatchTask(spList, folderUrl, files, contentTypes, comments, args));
		asyncTask.execute();
	}
	
	private void openPropertiesEditor(ListItem item, boolean readonly, ArrayList<ContentType> types) {
		Bundle args = new Bundle();
		args.putParcelable("Site", site);
		args.putString("SiteUrl", siteUrl);
		args.putParcelable("SPList", spList);
		args.putString("FolderUrl", folderUrl);
		args.putString("ContentTypeID", item.contentTypeId);
		args.putParcelable("ListItem", item);
		args.putParcelableArrayList("ContentTypes", types);
		// CheckinOnSave is false, and readonly decides between viewing and editing.
		args.putBoolean("CheckinOnSave", false);
		args.putBoolean("Readonly", readonly);
		
		startFragment(this, PropertiesFragment.class.getName(), args);
	}
	
	public void pickCopyFolder(ListItem item, File defaultDir) {
		// Same permission and storage checks as downloadItem; the chosen folder comes back to
		// onFileSelected with the item in the passthrough bundle.
		ArrayList<String> permissions = new ArrayList<String>();
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.READ_EXTERNAL_STORAGE");
	    }
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
	    }
		if (permissions.size() > 0) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
		}
		else if (!MyApp.storageWritable) {
			showMessageDialog("", getString(R.string.external_storage_unavailable));
		}
		else {
			final Bundle result = new Bundle();
			result.putParcelable("listitem", item);
			
			FolderPickerDialogFragment dialog = FolderPickerDialogFragment.newInstance(getResources().getString(R.string.select_location),
			defaultDir,
			getResources().getString(android.R.string.cancel),
			getResources().getString(R.string.copy_here),
			result);
			
			FragmentManager fm = getFragmentManager();
			dialog.setTargetFragment(this, 0);
			dialog.show(fm, "FolderPickerDiaglog");
		}
	}
	
	/**
	 * Same permission and storage checks, then the list goes in a bundle to copyFileTo.
	 */
	public void copyToFolder(ListInfo spList, File defaultDir, ListItem item) {
		ArrayList<String> permissions = new ArrayList<String>();
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.READ_EXTERNAL_STORAGE");
	    }
		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
	    }
		if (permissions.size() > 0) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
		}
		else if (!MyApp.storageWritable) {
			showMessageDialog("", getString(R.string.external_storage_unavailable));
		}
		else {
			final Bundle args = new Bundle();
			args.putParcelable("spList", spList);
			
			copyFileTo(args, defaultDir, item);
		}
	}
	
	@Override
	public void onFileSelected(File destDir, Bundle passthru, int id) {
		// The chosen folder is saved as the next default for saving to a local folder.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext());
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("DOWNLOAD_DOC_DIR", destDir.getAbsolutePath());
    	editor.commit();
		
	    ListItem item = (ListItem) passthru.getParcelable("listitem");
	    // checkExisting is true, so an existing file brings up the replace prompt; post task 4
	    // shows a toast when done.
	    if (item != null) downloadItem(item, false, destDir.getAbsolutePath(), true, 4);
	}
	
	public void copyFileTo(Bundle arguments, File destDir, ListItem listItem) {
		File destDir2 = MyApp.getLocalStoreDir();
		
		ListInfo spList = (ListInfo) arguments.getParcelable("spList");
		
		final Bundle args2 = new Bundle();
		args2.putParcelable("Site", site);
		args2.putString("SiteUrl", siteUrl);
		// The item's URL is passed as the folder to fetch, with the local store as destination.
		args2.putString("FolderUrl", listItem.encodedAbsUrl);
		args2.putParcelable("SPList", spList);   
		args2.putSerializable("Destination", destDir2);
		
		// With no network only a message is shown; without Wi-Fi, dialog 38 asks first and its
		// confirm forwards args2; on Wi-Fi DownloadFilesFragment starts at once.
		if (!FileUtils.isNetworkAvailable()) {
			showMessageDialog("", getString(R.string.no_network_connection)); 
		}
		else if (!FileUtils.isWifiConnected()) {
			createDialog(38, args2, 38);
		}
		else {
			startFragment(this, DownloadFilesFragment.class.getName(), args2);
		}
	}
	
	/**
	 * Local files from the browser, the gallery and the camera all pass through this confirm
	 * (dialog 2); their upload keeps the file afterwards.
	 */
	public void uploadLocalFile(File file) {
		String message = String.format(getString(R.string.upload_file_confirm), file.getName());
		String posButtonText = getString(R.string.upload);
		
		Bundle args = new Bundle();
		args.putSerializable("file", file);
		args.putString("message", message);
		args.putString("pos_button_text", posButtonText);
		args.putBoolean("getVersionComments", spList.readOnly);
		createDialog(2, args, 2);
	}
	
	/**
	 * Finds each child view on first request and caches it in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class SearchResultViewHolder {
		ImageView docTypeImage = null;
		TextView fileNameText = null;
		TextView modifiedText = null;
		TextView fileSizeText = null;
		TextView summaryText = null;
		ImageView contextMenuImage = null;
		View rowView;
		
		SearchResultViewHolder(View rowView) {
			this.rowView = rowView;
		}
		
		ImageView getContextMenuImage() {
			if (contextMenuImage == null) {
				contextMenuImage = (ImageView) rowView.findViewById(R.id.imgContextMenu);
			}
			return contextMenuImage;
		}
		
		ImageView getDocTypeImage() {
			if (docTypeImage == null) {
				docTypeImage = (ImageView) rowView.findViewById(R.id.imgDocType);
			}
			return docTypeImage;
		}
		
		TextView getFileSizeText() {
			if (fileSizeText == null) {
				fileSizeText = (TextView) rowView.findViewById(R.id.txtFilesize);
			}
			return fileSizeText;
		}
		
		TextView getFileNameText() {
			if (fileNameText == null) {
				fileNameText = (TextView) rowView.findViewById(R.id.txtFilename);
			}
			return fileNameText;
		}
		
		TextView getModifiedText() {
			if (modifiedText == null) {
				modifiedText = (TextView) rowView.findViewById(R.id.txtModifiedTime);
			}
			return modifiedText;
		}
		
		TextView getSummaryText() {
			if (summaryText == null) {
				summaryText = (TextView) rowView.findViewById(R.id.txtSearchSummay);
			}
			return summaryText;
		}
	}
	
	/**
	 * Renders search results; the site goes to the image loader as the downloader extra, so
	 * thumbnail requests carry the connection.
	 */
	class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {
		private Context context;
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageDisplayer;
		private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
		
		public SearchResultAdapter(Context context, int resource, List<SearchResultItem> items) {
			super(context, resource, items);
			
			this.context = context;
			imageDisplayer = new BaseFragment2.FadeInImageListener();
			
			com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
			builder.showImageForEmptyUri(R.drawable.pictures);
			builder.showImageOnFail(R.drawable.pictures);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.considerExifParams(true);
			builder.extraForDownloader(site);
			displayOptions = builder.build();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			// reuse views
			SearchResultViewHolder viewHolder;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.doclib_searchresult_row, null);
				
				viewHolder = new SearchResultViewHolder(rowView);
				
				rowView.setTag(viewHolder);
			}
			else {
				// use cached values
				viewHolder = (SearchResultViewHolder) rowView.getTag();
			}

			SearchResultItem item = getItem(position);
			
			ImageView docTypeIcon = viewHolder.getDocTypeImage();

			TextView filenameText = viewHolder.getFileNameText();
			TextView modDateText = viewHolder.getModifiedText();
			TextView fileSize = viewHolder.getFileSizeText();
			TextView summaryText = viewHolder.getSummaryText();
			
			ImageView btnPopupMenu = viewHolder.getContextMenuImage();
			
			try {
				String fileName;
				// Documents show the URL from getUrl, and other results their title.
				if (item.isDocument) {
					fileName = item.getUrl();
					filenameText.setText(fileName);
				}
				else {
					fileName = item.title;
					filenameText.setText(fileName);
				}
	        } catch (Exception e){
	    		e.printStackTrace();
	    	}
			
			rowView.findViewById(R.id.layoutModified).setVisibility(View.VISIBLE);
			
			String fileExtension = item.getFileName();
		
			// Picture library results load their thumbnail (with the host fixed in
			// onSearchCompleted); others show a type icon.
			if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(item.contentClass, "STS_ListItem_PictureLibrary")) {
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.pictureThumbnailUrl, docTypeIcon, displayOptions, imageDisplayer);
			}
			else {
				int iconResId = item.getIconResId();
				
				docTypeIcon.setImageResource(iconResId);
			}
			
			btnPopupMenu.setVisibility(View.VISIBLE);
			btnPopupMenu.setOnClickListener(new SearchResultMenuClickListener(this));

	        // The write date is shown in the locale's short date-time style, and the size line is
	        // hidden.
	        LocalDateTime timestamp = new LocalDateTime(item.writeDate);
	        String modDateDisplay = timestamp.toString(DateTimeFormat.shortDateTime());
	        modDateText.setText(modDateDisplay);
	        
	        fileSize.setVisibility(View.GONE);

	        // Summaries can contain markup, so they are rendered with Html.fromHtml rather than
	        // shown as raw text.
	        Spanned sp = Html.fromHtml(org.apache.commons.lang3.StringUtils.trim(item.summary));
						
			if (sp != null) {
				summaryText.setText(sp);
			}
			else {
				summaryText.setText("");
			}
			
			rowView.findViewById(R.id.layoutCheckOutTo).setVisibility(View.GONE);
			
			return rowView;
		}
	}
	
	/**
	 * Renders list rows: folders show child counts, files show an icon and a summary built from
	 * the current view, and the row controls depend on mode.
	 */
	class DocListAdapter extends ArrayAdapter<ListItem> {
		final DocLibFragment owner = DocLibFragment.this;
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageDisplayer = new BaseFragment2.FadeInImageListener();
		private Context context;
		private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
		
		public DocListAdapter(Context context, int resource, List<ListItem> items) {
			super(context, resource, items);
			
			this.context = context;
			
			com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.pictures);
			builder.showImageForEmptyUri(R.drawable.pictures);
			builder.showImageOnFail(R.drawable.pictures);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.considerExifParams(true);
			builder.extraForDownloader(site);
			displayOptions = builder.build();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			// reuse views
			DocListViewHolder viewHolder;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.doclib_listitem_row, null);
				
				viewHolder = new DocListViewHolder(rowView);
				
				rowView.setTag(viewHolder);
			}
			else {
				// use cached values
				viewHolder = (DocListViewHolder) rowView.getTag();
			}

			ListItem item = getItem(position);
			
			ImageView docTypeIcon = viewHolder.getDocTypeIcon();

			TextView filenameText = viewHolder.getFilenameText();
			TextView modDateText = viewHolder.getModifiedTimeText();
			ImageView btnPopupMenu = viewHolder.getContextMenuIcon();
			
			LinearLayout checkOut = viewHolder.getCheckOutLayout();
			TextView checkedOut = viewHolder.getCheckOutText();

			// check box to allow batch operations on checked items
			CheckBox chkItem = viewHolder.getCheckBox();
			
			try {
				String fileName = item.serverUrl;
				filenameText.setText(fileName);
	        } catch (Exception e){
	    	}
			
			// Folders show counts: 2 subfolders and 1 item give '2 ' plus the subfolders text, ' /
			// ', then '1 ' plus the item text; both zero give 'no items'; a negative folder count
			// hides the line.
			if (item.isBooleanTrue()) {
				docTypeIcon.setImageResource(R.drawable.ic_folder_teal_36dp);
				
				checkOut.setVisibility(View.GONE);
				
				if (item.folderChildCount >= 0) {
					modDateText.setVisibility(View.VISIBLE);
					
					String text = "";
					
					int itemChildCount = item.itemChildCount;
					int childFolderCount = item.folderChildCount;
					
					if ((childFolderCount == 0) && (itemChildCount == 0)) {
						text = "no items";
					}
					else {
						if (childFolderCount == 1) {
							text += String.format("%d %s", childFolderCount, getString(R.string.subfolder));
						}
						else if (childFolderCount > 1) {
							text += String.format("%d %s", childFolderCount, getString(R.string.subfolders));
						}
						
						if ((childFolderCount > 0) && (itemChildCount > 0)) {
							text += " / ";
						}
						
						if (itemChildCount == 1) {
							text += String.format("%d %s", itemChildCount, getString(R.string.item));
						}
						else if (itemChildCount > 1) {
							text += String.format("%d %s", itemChildCount, getString(R.string.items));
						}
					}
					
					modDateText.setText(text);
				}
				else {
					modDateText.setVisibility(View.GONE);
				}
			}
			else {
				modDateText.setVisibility(View.VISIBLE);
				
				// fileSizeDisplay is compared with 'png' and passed to the icon lookup; a 'png'
				// row shows the image itself, loaded from encodedAbsUrl, while other rows get an
				// icon that reflects checkout state.
				if (!TextUtils.isEmpty(item.fileSizeDisplay)) {
					if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(item.fileSizeDisplay, "png")) {
						com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.encodedAbsUrl, 
								docTypeIcon, displayOptions, imageDisplayer);
					}
					else {
						int iconResId = 0;
						if (org.apache.commons.lang3.StringUtils.isEmpty(item.checkedOutUserId)) {
							iconResId = DocumentUtils.getFileIconResourceChecked(item.fileSizeDisplay, false);
						}
						else {
							iconResId = DocumentUtils.getFileIconResourceChecked(item.fileSizeDisplay, true);
						}
						docTypeIcon.setImageResource(iconResId);
					}
				}
				
				LocalDateTime timestamp = new LocalDateTime(item.modified);
		        String modDateDisplay = timestamp.toString(DateTimeFormat.shortDateTime());
				
		        int size = (int) Math.round(item.rowIndex / 1024.0d);
		        if (size == 0) {
		        	size = 1;
		        }
				String fileSize = Integer.toString(size) + "KB";
				
				// The summary uses the current view's fields, or an empty list when there is no
				// view, limited to viewCount fields.
				ContentType type = contentTypesById.get(item.contentTypeId);
				ArrayList fieldInfo = new ArrayList();
				ArrayList viewFields = (currentView != null) ? currentView.viewFields : fieldInfo;
				CharSequence itemSummary = DocumentUtils.buildItemSummary(item, viewCount, viewFields, type, fieldsByName);
				
				modDateText.setText(itemSummary);
				
				// A non-empty listName is shown in brackets in the checkout area; otherwise that
				// area is hidden.
				if (!org.apache.commons.lang3.StringUtils.isEmpty(item.listName)) {
					checkOut.setVisibility(View.VISIBLE);
					checkedOut.setText(String.format("(%s)", item.listName));
				}
				else {
					checkOut.setVisibility(View.GONE);
				}
			}
			
			// Mode 0 shows the popup menu button; mode 2 shows a checkbox restored from
			// checkedItems; other modes show neither.
			if (mode == 0) {
				chkItem.setVisibility(View.GONE);
				
				btnPopupMenu.setVisibility(View.VISIBLE);
				getActivity().registerForContextMenu(btnPopupMenu); 	
				btnPopupMenu.setOnClickListener(new ItemCheckListener(this));
			}
			else if (mode == 2) {
				btnPopupMenu.setVisibility(View.GONE);  // hide
	    		
				chkItem.setVisibility(View.VISIBLE);
				// The position is stored in the tag because rows are recycled, so the click
				// listener knows which entry in checkedItems to update.
				chkItem.setTag(position);
				
				Boolean checked = checkedItems.get(position);
				chkItem.setChecked((checked == null)?false:checked);
				
				// clicking adjusts map
				chkItem.setOnClickListener(new DocCheckBoxClickListener(this));
			}
			else {
				btnPopupMenu.setVisibility(View.GONE);
				chkItem.setVisibility(View.GONE);
			}
			
			return rowView;
		}
	}
	
	/**
	 * Holds one grid cell's thumbnail and title.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
	    public final ImageView thumbnail;
	    public final TextView title;
	    
	    public ItemViewHolder(View view) {
	        super(view);
	        
	        thumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
	        title = (TextView) view.findViewById(R.id.txtTitle);
	    }
	}
	
	/**
	 * Holds the shared footer view and its more button.
	 */
	public static class ButtonViewHolder extends RecyclerView.ViewHolder {
		Button moreButton;

	    public ButtonViewHolder(View itemView) {
	        super(itemView);
	        moreButton = (Button) itemView.findViewById(R.id.btnMore);
	    }
	}
	
	/**
	 * items is the same list object as docListState.items; one extra last position is the footer,
	 * view type 2, backed by the single footer view built in onActivityCreated.
	 */
	class PictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageDisplayer = new BaseFragment2.FadeInImageListener();
		private List<ListItem> items;
		private View footerView;
		private SiteConnection site;
		private int mode;
		private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
		
		public PictureAdapter(Context context, View myFooterView, List<ListItem> items, SiteConnection aSite, int mode) {		
			this.items = items;
			this.footerView = myFooterView;
			this.site = aSite;
			this.mode = mode;
			
			com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
			builder.showImageForEmptyUri(R.drawable.pictures);
			builder.showImageOnFail(R.drawable.pictures);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.considerExifParams(true);
			builder.extraForDownloader(this.site);
			
			displayOptions = builder.build();
		}
		
		public boolean isFooterPosition(int position) {
			// With 3 items, getItemCount is 4 and position 3 is the footer.
			return (position == (getItemCount() - 1));
		}
		
		@Override
		public int getItemCount() {
			// plus one for the footer
			return items.size()+1;
		}
	
	    @Override
	    public int getItemViewType(int position) {
	        return isFooterPosition(position) ? 2 : 1;
	    }

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			// Every bound cell, the footer included, is registered for the context menu.
			getActivity().registerForContextMenu(holder.itemView);
			
			if (holder instanceof ItemViewHolder) {
				// item
				final ItemViewHolder holder2 = (ItemViewHolder) holder;
				ListItem item = items.get(position);
				
				// Folder cells show their name, then the child counts on a second line, in the
				// same wording as the list rows.
				if (item.isBooleanTrue()) {
					holder2.thumbnail.setImageResource(R.drawable.ic_folder_teal_36dp);
					holder2.title.setMaxLines(2);   // adjust for folder display
					holder2.title.setEllipsize(TextUtils.TruncateAt.END);
					
					if (item.folderChildCount >= 0) {
						int itemChildCount = item.itemChildCount;
						int childFolderCount = item.folderChildCount;
						
						StringBuffer text = new StringBuffer();
						text.append(item.serverUrl);
						text.append("\n");
						
						if ((childFolderCount == 0) && (itemChildCount == 0)) {
							text.append("no items");
						}
						else {
							if (childFolderCount == 1) {
								text.append(String.format("%d %s", childFolderCount, getString(R.string.subfolder)));
							}
							else if (childFolderCount > 1) {
								text.append(String.format("%d %s", childFolderCount, getString(R.string.subfolders)));
							}
							
							if ((childFolderCount > 0) && (itemChildCount > 0)) {
								text.append(" / ");
							}
							
							if (itemChildCount == 1) {
								text.append(String.format("%d %s", itemChildCount, getString(R.string.item)));
							}
							else if (itemChildCount > 1) {
								text.append(String.format("%d %s", itemChildCount, getString(R.string.items)));
							}
						}
						
						holder2.title.setText(text);
					}
					else {
						holder2.title.setText(item.serverUrl);
					}
				}
				else {
					String url = item.thumbnailUrl;
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, 
							holder2.thumbnail, displayOptions, imageDisplayer);
					
					// The title falls back to serverUrl when the item has none.
					String title = (!org.apache.commons.lang3.StringUtils.isEmpty(item.title)) ? item.title : item.serverUrl;
					
					holder2.title.setMaxLines(1);
					holder2.title.setEllipsize(TextUtils.TruncateAt.END);
					
					holder2.title.setText(title);
				}
			}
			else if (holder instanceof ButtonViewHolder) {
				// footer
			}
			
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The grid has only one footer, so it reuses the footer view rather than inflating a
			// new one.
			if (viewType == 2) {
				// use existing footer object
		        return new ButtonViewHolder(footerView);
		    } else {
		    	View itemView = LayoutInflater.from(parent.getContext())
				        .inflate(R.layout.picture_listitem_row, parent, false);
		    	return new ItemViewHolder(itemView);
		    }
		}
	}
}
