/*
 * Shows the items of one list or folder of a remote site, with a second page for search results,
 * and lets the user open, edit, delete, rename, bookmark and create items and folders. Work runs
 * as SyncTask jobs, and the numeric task type decides in onTaskFinished which handler takes the
 * result. The metadata load (type 32) stores fields, content types and views and picks a view,
 * then starts the first item page (type 9), whose result fills the shared listItems that both row
 * adapters read. Dialogs are created by numeric id and answer through onConfirmed,
 * onChoiceSelected or onViewSelected, keyed by request code. The mode argument switches between
 * browsing (0), a Copy Here target (1) and check-box selection of bookmarks (2).
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evravex.spconnect3.bookmarks.BookmarkFolder;
import com.evravex.spconnect3.bookmarks.BookmarkNode;
import com.evravex.spconnect3.bookmarks.FileBookmark;
import com.evravex.spconnect3.bookmarks.FileItem;
import com.evravex.spconnect3.bookmarks.ListBookmark;
import com.evravex.spconnect3.bookmarks.RootNodeProvider;
import com.evravex.spconnect3.bookmarks.SiteBookmark;
import com.evravex.spconnect3.contacts.ContactsSyncManagementFragment;
import com.evravex.spconnect3.contacts.SyncedContactsFragment;
import com.evravex.spconnect3.contacts.SyncedContactsStore;
import com.evravex.spconnect3.search.SearchResult;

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
import org.joda.time.format.DateTimeFormatter;

/**
 * Acts as listener for its own SyncTask jobs and as the target of its confirm, choice,
 * view-selection and bookmark dialogs, so most user actions leave through a task or dialog and
 * come back through one of the callback methods below.
 */
public class DocumentFragment extends BaseFragment
   implements SyncTask.TaskListener, ConfirmDialogFragment.ConfirmCallback,
  ChoiceDialogFragment.ChoiceListener,
  PropertiesFragment.PropertiesHost, AddFavouritesDialogFragment.BookmarkProvider, AddToFavouritesDialogFragment.OnBookmarkAddedListener, ViewSelectionDialog.ViewSelectListener{
   /**
    * Log tag for the messages written when a search result cannot be parsed in onSearchResults.
    */
   public static String TAG = "ListItemsFragment";
   /**
    * Read from the "mode" argument and checked by the menus, row binding and item opening: 0 is
    * plain browsing with a context-menu icon per row, 1 shows Copy Here and Cancel actions and
    * hides row controls, and 2 shows a check box per row for picking bookmarks. It is handed on
    * unchanged to subfolders and forms.
    */
   int mode;
   /**
    * URIs from the "CopyToUri" argument; passed on to subfolder fragments and, in mode 1, to the
    * new-item form or the content-type chooser so that the chosen form receives them.
    */
   private ArrayList<Uri> copyToUris = null;
   
   private View rootView;
   
   /**
    * Encoded URL of the folder being shown, or empty at the list root. It feeds the subtitle, item
    * downloads, new-item and create-folder requests, and when renaming it is preferred over
    * spList.listId as the base path.
    */
   String folderUrl;
   SiteConnection site = null;
   String siteUrl;
   /**
    * The list being shown; its rootFolder is the key used with site.id in the local stores, and
    * listId is rebuilt from the loaded metadata in onListLoaded.
    */
   ListInfo spList;
   /**
    * Either a DiscussionAdapter or a ListItemAdapter, chosen in onActivityCreated by the list's
    * templateId; both read listItems.items, so applyItemsResult only needs notifyDataSetChanged
    * after changing that list.
    */
   private BaseAdapter adapter = null;
   
   ListView listView;
   /**
    * Holds the two pages: child 0 is listView with the list items and child 1 is searchListView
    * with search results; context-menu code uses the displayed child to know which list a position
    * refers to.
    */
   private ViewSwitcher viewSwitcher;
   private ListView searchListView;
   
   /**
    * Footer button that fetches the next page; its visibility follows hasMoreItems, which
    * applyItemsResult sets from the continuation value.
    */
   private Button moreButton;
   /**
    * Backing list of searchAdapter; onSearchResults fills it, and the context menu indexes it
    * directly by position because the search list has no header.
    */
   List<SearchResultItem> searchResults = null;
   private SearchResultAdapter searchAdapter = null;
   
   /**
    * Items currently shown. Its items list is changed in place and not replaced, because the
    * discussion adapter is built on that same list; its title field holds the paging continuation
    * returned with the last page.
    */
   SiteListing listItems = null;
   /**
    * Most recently started task; onTaskFinished clears it before dispatching on the task type.
    */
   SyncTask currentTask = null;
   /**
    * onCreate sets it, and only the first onActivityCreated afterwards starts the network load; a
    * view rebuilt later for the same instance, such as after returning from the back stack, reuses
    * the data already loaded.
    */
   private boolean firstLoad = true;
   /**
    * Remembers whether another page exists, so a rebuilt footer starts with the right visibility.
    */
   private boolean hasMoreItems = false;
   
   /**
    * Extra parameters from the "Params" argument; forwarded to the new-item form only for template
    * 108 lists, where openFolder fills them with the parent thread index and subject.
    */
   private Bundle params = null;
   /**
    * Content types from the list metadata, in server order; null until the first metadata load
    * finishes, which is why the add action returns early while it is null.
    */
   ArrayList<ContentType> contentTypes = null;
/**
 * Lookup by contentTypeId built alongside contentTypes; ListItemAdapter uses it to pass each
 * item's type to the summary builder.
 */
private Map<String, ContentType> contentTypesById;
/**
 * Views of the list from the metadata load, in server order; the view dialog and onViewSelected
 * address them by index into this list.
 */
private List<ViewInfo> views;
	/**
	 * Name of the view saved in ListTable for this site and list, used to preselect an entry in
	 * the view dialog.
	 */
	private String currentViewId;
	/**
	 * When true, onPrepareOptionsMenu hides the add action for template 108 lists.
	 */
	private boolean disableAddDiscussionReply;

	/**
	 * View name from a bookmark; when set it overrides the saved view in resolveCurrentView.
	 */
	private String bookmarkViewId;
	/**
	 * Field count from a bookmark, kept as text; resolveCurrentView parses it with
	 * Integer.valueOf, so when present it must be a decimal integer.
	 */
	private String bookmarkFieldCount;
	private BroadcastReceiver syncReceiver = new ListChangedReceiver(this);

	/**
	 * View applied to downloads and row summaries; set by resolveCurrentView, onConfirmed and
	 * onViewSelected, and left null by resolveCurrentView only when the list has no views.
	 */
	ViewInfo currentView;
/**
 * List fields keyed by name, rebuilt on every metadata load and handed to the summary builder.
 */
private Map<String, CategoryField> fieldsByName;
	/**
	 * View flagged isDefault, or the first view when none is flagged; the fallback when the wanted
	 * view is missing or the user picks index -1.
	 */
	private ViewInfo defaultView;
	/**
	 * Number of display properties passed to DocumentUtils.buildItemSummary; it comes from a
	 * bookmark, the stored value or the view dialog.
	 */
	private int viewCount;
	/**
	 * Topic passed in when this fragment shows a folder of a template 108 list; it is bound once
	 * into a non-selectable header row.
	 */
	private ListItem discussionTopic = null;
	/**
	 * Check state per adapter position for mode 2; only true entries become bookmarks, and rows
	 * restore their check box from it when recycled.
	 */
	Map<Integer, Boolean> checkedItems;
	/**
	 * Starts at 1; onSearchResults clears the old results only while it equals 1 and then adds the
	 * number of items received, so any later batch is appended.
	 */
	int searchPage = 1;
	
	/**
	 * Caches the child views of one discussion row; each accessor looks its view up on first use
	 * and returns the stored one afterwards, and the holder is kept as the row's tag so recycled
	 * rows skip findViewById.
	 */
	private static class DiscussionRowHolder {
		TextView titleView = null;
		TextView authorView = null;
		TextView bodyView = null;
		TextView repliesView = null;
		TextView lastUpdatedView = null;
		ImageView typeImage = null;
		View rootView;
		
		DiscussionRowHolder(View rootView) {
			this.rootView = rootView;
		}

		TextView authorView() {
			if (authorView == null) {
				authorView = (TextView) rootView.findViewById(R.id.txtAuthor);
			}
			return authorView;
			
		}

		TextView bodyView() {
			if (bodyView == null) {
				bodyView = (TextView) rootView.findViewById(R.id.txtBody);
			}
			return bodyView;
			
		}

		ImageView typeImage() {
			if (typeImage == null) {
				typeImage = (ImageView) rootView.findViewById(R.id.imgType);
			}
			return typeImage;
			
		}
		
		TextView lastUpdatedView() {
			if (lastUpdatedView == null) {
				lastUpdatedView = (TextView) rootView.findViewById(R.id.txtLastUpdated);
			}
			return lastUpdatedView;
			
		}
		
		TextView repliesView() {
			if (repliesView == null) {
				repliesView = (TextView) rootView.findViewById(R.id.txtReplies);
			}
			return repliesView;
			
		}
		
		TextView titleView() {
			if (titleView == null) {
				titleView = (TextView) rootView.findViewById(R.id.txtTitle);
			}
			return titleView;
			
		}
		
		
	}
	
	/**
	 * Row adapter for lists whose templateId is 108; it is built on listItems.items itself, so
	 * changes to that list appear after notifyDataSetChanged.
	 */
	private class DiscussionAdapter extends ArrayAdapter<ListItem> {

		public DiscussionAdapter(Context context, int resource,
				List<ListItem> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			DiscussionRowHolder holder;
			ListItem li = getItem(position);

			// A null convertView means there is no row to reuse, so a new one is inflated and
			// given a holder; otherwise the holder stored in the recycled row's tag is reused.
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.discussion_topic_listitem_row, null);
				holder = new DiscussionRowHolder(row);
				row.setTag(holder);
				
			}
			else {
				holder = (DiscussionRowHolder)row.getTag();
			}

			bindDiscussionRow(holder, li);
			
			return row;
		}
		
	}
	
	/**
	 * Fills a discussion row from one item; static so that the adapter rows and the topic header
	 * built in onActivityCreated share the same binding.
	 */
	static void bindDiscussionRow(DiscussionRowHolder holder, ListItem li) {
		TextView titleView = holder.titleView();
		titleView.setText(li.title);

		TextView authorView = holder.authorView();
		authorView.setText(li.author);
		
		TextView repliesView = holder.repliesView();
		repliesView.setText("Replies: " + String.valueOf(li.itemChildCount));
		
		TextView lastUpdatedView = holder.lastUpdatedView();
		ImageView typeImage = holder.typeImage();
		DateTimeFormatter fmt = DateTimeFormat.shortDateTime();
		// Items whose isBooleanTrue() is false are bound as replies, with their modified time, a
		// person icon, and no title or reply count; the others are bound as topics with the
		// discussion's last-updated time.
		if (!li.isBooleanTrue()) {
			lastUpdatedView.setText(new LocalDateTime(li.modified).toString(fmt));
			typeImage.setImageResource(R.drawable.person);
			titleView.setVisibility(View.GONE);
			repliesView.setVisibility(View.GONE);
		}
		else {
			lastUpdatedView.setText(new LocalDateTime(li.discussionLastUpdated).toString(fmt));
			typeImage.setImageResource(R.drawable.discussions);
		}
		
		TextView bodyView = holder.bodyView();
		// Prefers trimmedBody and falls back to body when trimmedBody is empty or null.
		String body = !org.apache.commons.lang3.StringUtils.isEmpty(li.trimmedBody) ? li.trimmedBody : li.body;
		// An edited entry shows its full body.
		if (li.created.compareTo(li.modified) != 0) {
			body = li.body;
		}
		// Html.fromHtml turns the markup into styled text; taking its plain string and replacing
		// newlines with spaces keeps the body on one line, so "a\nb" shows as "a b".
		Spanned bodySpanned = Html.fromHtml(body);
		body = bodySpanned != null ? bodySpanned.toString().replace('\n', ' ') : "";
		bodyView.setText(body);
	}
	
	   @Override
	   public String getTitle() {
	      // The action bar title is the list title.
	      return spList.title;
	   }
	
	/**
	 * Opens the contact sync screen with the site and list. Contacts stored for this site and list
	 * become entries, and the first entry's position, when there is one, is passed as
	 * "synced_contacts_item_id"; with no stored contacts that key is left out.
	 */
	private void openContactsSync() {
		Bundle b = new Bundle();
		b.putParcelable("site", site);
		b.putParcelable("splist", spList);
		List<SyncedContactsStore.SyncedContact> contacts = SyncedContactsStore.getInstance().getContactsForList(site.id, spList.rootFolder);
		List<SyncedContactsFragment.SyncedContactEntry> entries = new ArrayList<SyncedContactsFragment.SyncedContactEntry>();
		for (SyncedContactsStore.SyncedContact sc : contacts) {
			entries.add(new SyncedContactsFragment.SyncedContactEntry(sc.rowId, spList));
		}
		if (entries.size() > 0) {
			b.putInt("synced_contacts_item_id", entries.get(0).position);
		}
		openFragment(this, ContactsSyncManagementFragment.class.getName(), b, "");
	}


	@Override
	public void onCreateOptionsMenu(Menu menu2, MenuInflater inflater) {
		// Browse mode inflates the full options menu and adjusts it per list: the new-folder
		// action disappears when folder creation is off, and the contacts sync action is shown for
		// templateId 105.
		if (mode == 0) {
			inflater.inflate(R.menu.listitems_options_menu, menu2);
			if (!spList.enableFolderCreation) {
				menu2.findItem(R.id.new_folder).setVisible(false);
			}
			if (spList.templateId == 105) {
				menu2.findItem(R.id.contacts_sync).setVisible(true);
			}

			MenuItem searchViewMenuItem = menu2.findItem(R.id.search);
			SearchView searchView = (SearchView) searchViewMenuItem.getActionView();
			searchView.setSubmitButtonEnabled(true);
			searchView.setIconifiedByDefault(false);
			// The search text field is looked up by its id inside the SearchView so that its
			// cursor drawable can be changed.
			EditText v = (EditText)searchView.findViewById(R.id.search_src_text);
			// Resets the cursor drawable of the search text field.
			try {
				// Sets TextView's private mCursorDrawableRes field of the search text field to 0
				// through reflection; if the field cannot be reached, the exception is only
				// printed and the default cursor stays.
				Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
				f.setAccessible(true);
				f.set(v, 0);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			if (searchView != null) {
				// Query submissions go to ListSearchQueryListener, which holds the menu item as
				// well as this fragment.
				searchView.setOnQueryTextListener(new ListSearchQueryListener(this, searchViewMenuItem));
			}

			// For authMode 4 a logout entry is added with id Menu.FIRST + 999;
			// onOptionsItemSelected has no case for it, so its selection reaches the superclass
			// through the default branch.
			if (site != null && site.authMode == 4) {
				menu2.add(Menu.NONE, Menu.FIRST + 999, Menu.FIRST + 999, R.string.logout);
			}
		}
		else if (mode == 1) {
			// Mode 1 builds its two actions by hand: id 1 is Copy Here and id 0 is Cancel, the
			// same ids that onOptionsItemSelected tests for mode 1.
			MenuItem copyHereItem = menu2.add(0, 1, 0, "Copy Here");
			menu2.add(0, 0, 0, "Cancel").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			copyHereItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	/**
	 * Offers the folder content types: none does nothing, exactly one opens the new-item form
	 * directly, and several open chooser dialog 9, whose answer returns through onChoiceSelected.
	 */
	public void newFolder() {
		ArrayList<ContentType> types = DocumentUtils.getHiddenFields(contentTypes);
		if (types.size() == 0) {
			return;
		}
		else if (types.size() == 1) {
			openNewItemForm(types.get(0).contentTypeId, types, null);
		}
		else {
			chooseContentType(types, null);
		}
	}
	
	/**
	 * Opens dialog 29 with every view's display name, the index of the saved view (or -1 when no
	 * view name equals currentViewId) and the current viewCount; nothing happens before views are
	 * loaded.
	 */
	private void showViewSelection() {
		if (views != null && views.size() > 0) {
			ArrayList<String> viewNames = new ArrayList<String>();
			int currentViewIndex = -1;
			for (int i=0; i<views.size(); i++) {
				ViewInfo view = views.get(i);
				viewNames.add(view.displayName);
				if (org.apache.commons.lang3.StringUtils.equals(currentViewId, view.name)) {
					currentViewIndex = i;
				}
			}
			
			Bundle args = new Bundle();
			args.putStringArrayList("view_names", viewNames);
			args.putInt("current_view_Index", currentViewIndex);
			args.putInt("view_count", viewCount);
			createDialog(29, args, 29);
		}
	}
	   @Override
	   public String getSubtitle() {
	      // Shows the decoded, formatted folder path, or an empty subtitle at the list root;
	      // URLDecoder.decode turns "%20" and also "+" into spaces.
	      String subtitle = "";
	      if (!org.apache.commons.lang3.StringUtils.isEmpty(this.folderUrl)) {
	         String u = this.folderUrl;
	         u = FileUtils.formatFolderPath(URLDecoder.decode(u));
	         
	         subtitle = u;
	      }
	
	      
	      return subtitle;
	   }
	   
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		boolean isContainer = false;
		// Positions count the header row that a discussion topic adds, so on the list page the
		// header count is subtracted before indexing listItems.
		if (currentViewIndex() == 0) {
			ListItem li = listItems.items.get(info.position - listView.getHeaderViewsCount());
			isContainer = li.isBooleanTrue();
		}
		else {
			// The search page has no header, so the position indexes searchResults directly.
			SearchResultItem searchItem = searchResults.get(info.position);
			isContainer = searchItem.isContainer;
		}

		// Containers get only rename (31); other entries get view (8) and edit (7). Every entry
		// uses pageIndex as its group, so onContextItemSelected can ignore menus raised by other
		// pages.
		if (isContainer){
			menu.add(pageIndex, 31, 0, getString(com.evravex.spconnect3.R.string.rename));
			
		}
		else {
			menu.add(pageIndex, 8, 0, getString(com.evravex.spconnect3.R.string.view));
			menu.add(pageIndex, 7, 0, getString(com.evravex.spconnect3.R.string.edit));
		}
		
		// Favourites (19, only when the feature flag is on) and delete (4) are offered on the list
		// page, not for search results.
		if (currentViewIndex() == 0) {
			if (MyApp.isFeatureEnabled()){
			menu.add(pageIndex, 19, 0, getString(com.evravex.spconnect3.R.string.add_to_favourites));
			}
			menu.add(pageIndex, 4, 0, getString(com.evravex.spconnect3.R.string.delete));
		}
	}
	
	   @Override
	   public boolean onContextItemSelected(MenuItem item) {
		   // Context item selections are offered to every attached fragment; returning false for
		   // another group lets the fragment that built the menu handle it.
		   if (item.getGroupId() != pageIndex) {
			   return false;
		   }
		   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		   // Ids outside the five this fragment adds are passed to the superclass.
		   if (item.getItemId() != 4 && item.getItemId() != 19 && item.getItemId() != 31 && item.getItemId() != 7 && item.getItemId() != 8) {
		          return super.onContextItemSelected(item);			   
		   }
		   // A search result carries no loaded ListItem, so it is fetched first through task type
		   // 34; the chosen menu id rides along as the task's last argument and comes back as
		   // defaultItemId in onFavouriteResult, which calls handleItemAction.
		   if (currentViewIndex() == 1) {
			   SearchResultItem sri = searchResults.get(info.position);
			   HashMap<String, ListInfo> lists = new HashMap<String, ListInfo>();
			   lists.put(spList.rootFolder, spList);
			   Map<String, ListItem> items = new HashMap<String, ListItem>();
			   currentTask = new SyncTask(34, DocumentFragment.this, new ItemLoadTask(site, siteUrl, sri, lists, contentTypes, false, MyApp.useCache, null, new Integer(item.getItemId())));
			   currentTask.execute();
			   return true;
		   }
		   else {
			   ListItem li = listItems.items.get(info.position - listView.getHeaderViewsCount());
			   switch (item.getItemId()) {
			      case 8:{
			    	  openFolder(li);
			    	  break;
			      }
			      
			   case 7:{
				   openItemForm(li, false);
				   break;
			   }
			   
			   case 19:{
				   addToFavourites(li, li.title);
				   break;
			   }
			   
			   case 4:{
				   // A container that still holds items or subfolders is refused with a message
				   // naming its serverUrl; an empty container or an item gets confirmation dialog
				   // 3, answered in onConfirmed with request code 3.
				   if (li.isBooleanTrue() && (li.itemChildCount > 0 || li.folderChildCount > 0)) {
					   String message = String.format(getString(R.string.folder_cannot_be_deleted), li.serverUrl);
					   showMessageDialog((String) null, message);
				   }
				   else {
					   Bundle b = new Bundle();
					   b.putParcelable("list_item", li);
					   createDialog(3, b, 3);
				   }
				   break;
			   }
			      
			   case 31:{
				   showRenameFolderDialog(li);
				   break;
			   }
			   
			   default:{
			      return super.onContextItemSelected(item);
			   }
			   }
		   }
		   return true;
	   }

	   /** Asks for the folder's new name (dialog 30, answered with request 22). */
	   private void showRenameFolderDialog(ListItem li) {
		   Bundle b = new Bundle();
		   b.putParcelable("listitem", li);
		   // The dialog is prefilled with the text after ";#" in FileLeafRef, so a value of
		   // "12;#Reports" shows "Reports"; with no such value the dialog gets no existing name.
		   FieldValue fv = li.fieldValues.get("FileLeafRef");
		   if (fv != null) {
			   String existingFolderName = fv.value;
			   if (!org.apache.commons.lang3.StringUtils.isEmpty(existingFolderName)) {
				   existingFolderName = org.apache.commons.lang3.StringUtils.substringAfter(existingFolderName, ";#");
				   b.putString("existing_folder_name", existingFolderName);
			   }
		   }
		   createDialog(30, b, 22);
	   }

	   /**
	    * Runs a menu action on an item fetched for a search result. It returns true when the
	    * action ran, when li is null, and also for a container with any id other than rename,
	    * which then does nothing; it returns false only for an item with an unknown id.
	    */
	   public boolean handleItemAction(ListItem li, int itemId) {
		   if (li == null) return true;
		   if (li.isBooleanTrue() && itemId == 31) {
			   showRenameFolderDialog(li);
			   return true;
		   }
		   if (!li.isBooleanTrue() ) {
			   Bundle b = new Bundle();
			   switch (itemId) {
			   case 4: {
				   b.putParcelable("list_item", li);
				   createDialog(3, b, 3);
				   break;
			   }
			   
			   case 7: {
				   openItemForm(li, false);
				   break;
			   }
			   
			   case 8: {
				   openFolder(li);
				   break;
			   }
			   
			   case 19: {
				   addToFavourites(li, li.title);
				   break;
			   }
			      
			   default: {
				      return false;
			   }
			   
			   }
		   }
		return true;
	   }
	   
	/**
	 * 0 while the list page is showing, 1 while the search page is.
	 */
	private int currentViewIndex() {
		return viewSwitcher.getDisplayedChild();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * With two children, showNext moves to the other one, so it only runs when the wanted index
	 * differs; the index is stored so that a rebuilt view can show the same page again.
	 */
	private void showView(int index) {
		if (viewSwitcher.getDisplayedChild() != index) {
			viewSwitcher.showNext();
		}
		this.displayedIndex = index;
	}
	
	private int displayedIndex = 0;

	/**
	 * Closing the search page shows the list page again.
	 */
	void setupFilters(int index) {
		showView(index);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
      firstLoad = true;
      
      // Keys must match those that openFolder puts into the bundle for subfolders, such as "Site",
      // "SPList" and "FolderUrl".
      Bundle b = getArguments();
      site = (SiteConnection) b.getParcelable("Site");
      mode = b.getInt("mode");
      copyToUris = b.getParcelableArrayList("CopyToUri");
      siteUrl = b.getString("SiteUrl");
      spList =                (ListInfo) b.getParcelable("SPList");
      folderUrl = b.getString("FolderUrl");
  
      disableAddDiscussionReply = b.getBoolean("DisableAddDiscussionReply", false);
      discussionTopic = (ListItem) b.getParcelable("discussion_topic_listitem");
      
       params = (Bundle) b.getParcelable("Params");
       bookmarkViewId = b.getString("bookmark_view_id");
       bookmarkFieldCount = b.getString("bookmark_view_field_count");
      // A fresh SiteListing and check map per creation; the adapters built later keep references
      // to listItems.items.
      listItems = new SiteListing();
		checkedItems = new HashMap<Integer, Boolean>();
		
		if (MyApp.isFeatureEnabled()) {
			bookmarkViewId = b.getString("bookmark_view_id");
			bookmarkFieldCount = b.getString("bookmark_view_field_count");
			
			// Only a fresh creation at the list root adds the list to the recent bookmarks, so
			// neither subfolders nor recreation after a configuration change add it again.
			if (savedInstanceState == null && org.apache.commons.lang3.StringUtils.isEmpty(folderUrl)) {
				// Records the current list among the recent bookmarks.
				RootNodeProvider p2 = new RootNodeProvider(MyApp.getAppContext(), RootNodeProvider.RootType.RECENT);
				BookmarkFolder root = p2.getRoot();
				ListBookmark favourite = new ListBookmark(0, spList.title, "",
						site.id, siteUrl, spList.rootFolder,
						spList.templateId, null, "", -1, 0);
				
				root.addRecentChild(favourite);
			}
		}
   }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	      // Taps on list rows go to TreeItemClickListener and taps on search rows to
	      // ListSearchResultClickListener, each holding this fragment.
	      listView.setOnItemClickListener(new TreeItemClickListener(DocumentFragment.this));
	      searchListView.setOnItemClickListener(new ListSearchResultClickListener(DocumentFragment.this));

	      // The topic row is added as a non-selectable header before the adapter is set; it shifts
	      // list positions by one, which the context-menu code corrects with getHeaderViewsCount.
	      if (discussionTopic != null) {
	    	  View dtRow = getActivity().getLayoutInflater().inflate(R.layout.discussion_topic_listitem_row, null);
	    	  dtRow.setBackgroundResource(R.drawable.list_item_discussion_header);
	    	  DiscussionRowHolder holder = new DiscussionRowHolder(dtRow);
	    	  bindDiscussionRow(holder, discussionTopic);
	    	  
	    	  listView.addHeaderView(dtRow, null, false);
	      }      

	      // The footer holds the More button; it starts visible only when an earlier load reported
	      // another page, and its clicks go to ExecuteQueryClickListener.
	      View footer = getActivity().getLayoutInflater().inflate(R.layout.footer_view, null);
	      listView.addFooterView(footer, null, false);
	      moreButton = (Button) footer.findViewById(R.id.btnMore);
	      if (hasMoreItems) {
	    	  moreButton.setVisibility(View.VISIBLE);
	      }
	      else {
	    	  moreButton.setVisibility(View.INVISIBLE);
	      }
	      moreButton.setOnClickListener(new ExecuteQueryClickListener(DocumentFragment.this));
	      // Template 108 lists use the discussion row layout; all others use ListItemAdapter.
	      if (spList.templateId == 108) {
		      adapter = new DiscussionAdapter(getActivity(), R.layout.discussion_topic_listitem_row, listItems.items);
	      }
	      else {
		      
		      adapter = new ListItemAdapter();

	      }
	      listView.setAdapter(adapter);
	      
	     
	      ImageButton btnCloseSearch = (ImageButton) rootView.findViewById(R.id.btnCloseSearch);
	      btnCloseSearch.setOnClickListener(new CloseListSearchClickListener(DocumentFragment.this));
	      
	      // Only the first pass starts the metadata load (task 32), whose chain of results ends
	      // with the first item page, and creates the search adapter; later passes reattach the
	      // existing search adapter and restore the page that was showing.
	      if (firstLoad) {
	        firstLoad = false;
	        ListItem disqueUE = discussionTopic;
	    	   currentTask = new SyncTask(32, DocumentFragment.this, new ListLoadTask(site, siteUrl, spList.rootFolder, MyApp.useCache));
	    	   currentTask.execute();

	         searchResults = new ArrayList<SearchResultItem>();
	         searchAdapter = new SearchResultAdapter(getActivity(), R.layout.doclib_searchresult_row, searchResults);
	         searchListView.setAdapter(searchAdapter);

	         
	      }
	      else {
	    	  searchListView.setAdapter(searchAdapter);
	    	  showView(displayedIndex);
	      }
	     
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Only looks up views and registers both lists for context menus; listeners and adapters
		// are attached in onActivityCreated, after the arguments have been read in onCreate.
		rootView = inflater.inflate(R.layout.doc_lib_fragment, container,
				false);
		viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.ViewSwitcher1);
	      listView = (ListView) rootView.findViewById(R.id.list1);
	      searchListView = (ListView) rootView.findViewById(R.id.list2);
	      TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
	      // Outside browse mode the empty-list text is hidden instead of tied to the list.
	      if (mode == 0) {
	    	  listView.setEmptyView(emptyView);
	      }
	      else {
	    	  emptyView.setVisibility(View.INVISIBLE);
	      }

	    	  registerForContextMenu(listView);
	    	  registerForContextMenu(searchListView);

	      setHasOptionsMenu(true);
		return rootView;
	}
	
	@Override
	   public void onTaskFinished(int taskType, Runnable task,
	         Boolean cancelled) {
	      // Clears currentTask and, unless cancelled, routes the result by task type. Most
	      // branches first dismiss progress dialog 1 opened by onTaskStarted; type 21 neither
	      // opens nor dismisses it.
	      currentTask = null;
	      if (!cancelled) {
	         // Types 5, 26 and 27 replace the shown items with the new page; type 9 replaces them
	         // only when the task was built with includeFolders set, and otherwise appends.
	         if (taskType == 5) {
	            dismissFragment(1);
	            DownloadListItemsRunnable listTask = (DownloadListItemsRunnable) task;
	            applyItemsResult(listTask, true);            
	         }
	         
	         else if (taskType == 21) {
	        	   onListLoaded((ListLoadTask) task);
	           }
	         
	         
	         else if (taskType == 9) {
	            dismissFragment(1);
	            DownloadListItemsRunnable listTask = (DownloadListItemsRunnable) task;
	            applyItemsResult(listTask, listTask.includeFolders);
	         }
	         
	         else if (taskType == 11) {
	            dismissFragment(1);
	            onDeleteResult((DeleteResult) task);
	         }
	         
	         else if (taskType == 12){
	            dismissFragment(1);
	            onSearchResults((SearchTask) task);
	         }

	         else if (taskType == 34){
	            dismissFragment(1);
	            onFavouriteResult((ItemLoadTask) task);
	         }
	         
	         else if (taskType == 31){
	            dismissFragment(1);
		    	onCreateFolderResult((LoadListTask) task);
	         }
	         else if (taskType == 32){
	        	 dismissFragment(1);
	        	 onListLoaded((ListLoadTask) task);
	         }
	         
	         else if (taskType == 26 || taskType == 27) {
	        	 	dismissFragment(1);
	        	 	applyItemsResult((DownloadListItemsRunnable) task, true);
	        	 	
	         }
	         else if (taskType == 39) {
	        	 	dismissFragment(1);
	        	 	// Type 39 is the folder rename; its outcome is not inspected here, and the
	        	 	// first page is reloaded.
	        	 	loadItems(false);
	        	 	
	         }
	      }
	      
	   }
	
	   @Override
	   public void onTaskStarted(int taskType) {
	      // These task types show dialog 1, a progress dialog. The matching branches in
	      // onTaskFinished dismiss it again, so a new type added here needs a dismissFragment(1)
	      // there.
	      if (taskType == 5 ||
	    	  taskType == 9 ||
	          taskType == 34 ||
	          taskType == 39 ||
	          taskType == 11 ||
	          taskType == 12 ||
	          taskType == 31 ||
	          taskType == 32 ) {
	         createDialog(1, null, 0);
	      }
	   }
	   
	/**
	 * Merges one downloaded page into listItems. Status 1 is a success, status 2 a failure shown
	 * as a dialog, and other values are ignored.
	 */
	private void applyItemsResult(DownloadListItemsRunnable listTask, boolean removeAll) {
		int errorCode = listTask.status;
	       if (errorCode == 1) {
	          SiteListing listing = listTask.response;
	          // removeAll clears the earlier pages first; without it the page is appended, which
	          // is how the More button extends the list.
	          if (removeAll) {
	        	  listItems.items.clear();
	          }
	          listItems.items.addAll(listing.items);
	          // The listing's title doubles as the paging continuation; it is stored in
	          // listItems.title and tested just below.
	          listItems.title = listing.title;

	          adapter.notifyDataSetChanged();

	          // An empty continuation means the last page has been loaded.
	          if (org.apache.commons.lang3.StringUtils.isEmpty(listing.title)) {
	             moreButton.setVisibility(View.GONE);
	             hasMoreItems = false;

	             // listItems.checked is set once no continuation is left.
	             listItems.checked = true;
	          }
	          else {
	        	  moreButton.setVisibility(View.VISIBLE);
	        	  hasMoreItems = true;
	          }
	          
	          isResumed();
	          
            // The options menu is rebuilt only while the fragment is attached, since getActivity()
            // is null after detaching.
            if (getActivity() != null) {
          	  getActivity().invalidateOptionsMenu();
            }
	       }
	       
	       else if (errorCode == 2) {
	        	  // The message is extended with the exception's text when it has one; otherwise
	        	  // with the SOAP fault's error code and string, or failing that its fault code
	        	  // and string. For example, a fault with only faultCode "Server" and faultString
	        	  // "Timeout" adds "Fault code: Server" and "Fault string: Timeout" on new lines.
	        	  if (getActivity() != null) {
		          String title = getString(R.string.error_retrieving_list_items_title);
		          String message = getString(R.string.error_retrieving_list_items);
		          if (listTask.exception != null && !org.apache.commons.lang3.StringUtils.isEmpty(listTask.exception.getMessage())) {
		        	  message = message + " " + listTask.exception.getMessage();
		          }
		          else {
		        	  SoapFault fault = listTask.call.soapFault;
		        	  if (fault != null) {
		        		  if (!org.apache.commons.lang3.StringUtils.isEmpty(fault.errorString)) {
		        			  message += String.format("\nError code: %s\nError String: %s", fault.errorCode, fault.errorString);
		        		  }
		        		  else if (!org.apache.commons.lang3.StringUtils.isEmpty(fault.faultString)){
		        			  message += String.format("\nFault code: %s\nFault string: %s", fault.faultCode, fault.faultString);
		        		  }
		        	  }
		          }
		
		          showMessageDialog(title, message);
	        	  }
	       }
	       
	}
	
	/**
	 * On success shows a toast and reloads the first page; otherwise shows the failure dialog.
	 * Nothing is shown while detached.
	 */
	private void onDeleteResult(DeleteResult deleteTask) {
		if (getActivity() != null) {
			DeleteResult task = deleteTask;
			if (task.response.call.isSuccess()) {
				int id = R.string.delete_success;
				String message = getString(id);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				loadItems(false);
			}
			else {
				String failedMessage = getString(R.string.delete_failed);
				showMessageDialog((String) null, failedMessage);
			}
		}

	}

	   @Override
   public void onDeclined(Bundle b, int requestCode) {
   }
	   
	private void deleteItem(ListItem listItem) {
		// Deletion is task type 11, keyed by the list's rootFolder and the item's itemId.
		currentTask = new SyncTask(11, this, new DeleteResult(site, spList.rootFolder, siteUrl, null, listItem.itemId));
		currentTask.execute();
	}
	   @Override
	   public void onConfirmed(Bundle b, int requestCode) {
	      // The dialog's confirming button reports through onConfirmed. The request code chooses
	      // the action: 3 deletes, 25 creates a folder, 29 changes the view, 22 renames.
	      if (requestCode == 3) {
	        		ListItem listItem = (ListItem) b.getParcelable("list_item");
	        		deleteItem(listItem);
	      }
	      
	      else if (requestCode == 25) {
	    	  		// The create and rename dialogs are PasswordDialogFragment instances, so the
	    	  		// typed text arrives under the "password" key.
	    	  		String folderName = b.getString("password");
	    	  		
	    	  		// Creates the named folder inside the current folderUrl as task type 31;
	    	  		// onCreateFolderResult reloads the list on success.
	    	  		LoadListTask createFolderTask = new LoadListTask(site, siteUrl, spList.rootFolder, folderUrl, folderName);
	    	  		currentTask = new SyncTask(31, DocumentFragment.this, createFolderTask);
	    	  		currentTask.execute();
	      }
	      
	      else if (requestCode == 29) {
	    	  // Only the first selection is used, matched by display name; the loop does not stop
	    	  // at a match, so with duplicate display names the last one wins. The matched name is
	    	  // saved in ListTable before reloading, and a null selection list does nothing.
	    	  ArrayList<StringPairParcelable> choices = b.getParcelableArrayList("selections");
	    	  if (choices != null) {
	    		  if (views != null) {
	    			  for (ViewInfo view : views) {
	    				  if (org.apache.commons.lang3.StringUtils.equals(view.displayName, choices.get(0).value)) {
	    					  ListTable.getInstance().saveViewId(view.name, site.id, spList.rootFolder);
		    		    	  currentView = view;
	    				  }
	    			  }
	    		  }
	    		  
	    		  loadItems(false);
	    	  }
	    	  
	      }

	      else if (requestCode == 22) {
	    		  // A rename with empty text does nothing; otherwise renameFolder builds the
	    		  // server path and starts task 39.
	    		  ListItem li = (ListItem)b.getParcelable("listitem");
	    		  String newName = b.getString("password");
	    	
	    		  if (!org.apache.commons.lang3.StringUtils.isEmpty(newName)) {
	    			  renameFolder(li, newName);
	    		  }
	      }
	   }
	   
	  
	/**
	 * Containers open in a new DocumentFragment whose FolderUrl is the item's encodedAbsUrl; mode,
	 * copy URIs, page index and nodeContainer are carried along so that the subfolder behaves like
	 * this page. Other items open their read-only form.
	 */
	private void openFolder(ListItem listItem) {
		if (listItem.isBooleanTrue()) {
			   Bundle b = new Bundle();
			   b.putInt("view_page_index", pageIndex);
			   b.putInt("mode", mode);
				  b.putParcelableArrayList("CopyToUri", copyToUris);
	         b.putParcelable("Site", site);
	         b.putString("SiteUrl", siteUrl);
	         b.putParcelable("SPList", spList);
	         b.putString("FolderUrl", listItem.encodedAbsUrl);
			  b.putParcelable("node_container", nodeContainer);
			   // For template 108 the topic goes along as the header row, and its threadIndex and
			   // title become the Params used when adding replies in that folder.
			   if (spList.templateId == 108) {
				   b.putParcelable("discussion_topic_listitem", listItem);
				   
				   Bundle params = new Bundle();
				   params.putString("ParentThreadIndex", listItem.threadIndex);
				   params.putString("ParentSubject", listItem.title);
		           b.putBundle("Params", params);
			   }
			   startFragment(this, DocumentFragment.class.getName(), b);
		}
		else {
			openItemForm(listItem, true);
		}
	}
	/**
	 * A tapped row opens its folder or, for an item, the read-only form.
	 */
	void openItem(ListItem listItem) {
		openFolder(listItem);
	}

	/**
	 * Opens the properties form for an existing item, with only the visible content types and a
	 * new ListItem built from the given one.
	 */
	private void openItemForm(ListItem listItem, boolean readOnly) {
		Bundle b = new Bundle();
	    b.putParcelable("Site", site);
	    b.putInt("view_page_index", pageIndex);
	    b.putInt("mode", mode);
	    b.putString("SiteUrl", siteUrl);
	    b.putParcelable("SPList", spList);
	    b.putString("FolderUrl", folderUrl);
	    b.putString("ContentTypeID", listItem.contentTypeId);  
	    b.putParcelable("ListItem", new ListItem(listItem));
	    b.putParcelableArrayList("ContentTypes", DocumentUtils.getVisibleFields(contentTypes));

		b.putBoolean("Readonly", readOnly);

	
		startFragment(this, PropertiesFragment.class.getName(), b);
	}
	
	/**
	 * Opens the properties form for a new item of the given content type in the current folder;
	 * copy URIs are added only when the list is non-empty.
	 */
	private void openNewItemForm(String contentTypeId, ArrayList<ContentType> COntentTypes, ArrayList<Uri> uris) {
		Bundle b = new Bundle();
	    b.putParcelable("Site", site);
	    b.putInt("view_page_index", pageIndex);
	    b.putInt("mode", mode);
	    b.putString("SiteUrl", siteUrl);
	    b.putParcelable("SPList", spList);
	    b.putString("FolderUrl", folderUrl);
	    b.putString("ContentTypeID", contentTypeId);
	    b.putParcelableArrayList("ContentTypes", COntentTypes	);
	    
	    // Params reach the form only for template 108 lists.
	    if (spList.templateId == 108) {
	    	b.putBundle("Params", params);
	    }	    
	    
	    if (uris != null && uris.size() > 0) {
	    	b.putParcelableArrayList("CopyToUri", uris);
	    }
		startFragment(this, PropertiesFragment.class.getName(), b);
	}

	/**
	 * Handles the list metadata. On status 1 it rebuilds listId, the field and content-type maps
	 * and the view choice, then starts the first item page as task 9; any other status shows an
	 * error dialog, with the error's message appended when it has one.
	 */
	private void onListLoaded(ListLoadTask task) {
		   if (task.status == 1) {
			   int numItems = MyApp.pageSize;
			   
			   String title = task.title;

			   // listId is rebuilt from the site URL's protocol and authority with the task's
			   // title as the path; the URI constructor quotes illegal characters and
			   // toASCIIString encodes non-ASCII ones, so a space in the title becomes %20. A
			   // malformed URL or a relative path leaves listId unchanged and only prints the
			   // exception.
			   if (!org.apache.commons.lang3.StringUtils.isEmpty(title)) {
				   try {
					   URL u = new URL(siteUrl);			   
					   String protocol = u.getProtocol();
					   String authority = u.getAuthority();
					   
					   URI uri = new URI(protocol, authority, title, null, null);
					   
					   spList.listId = uri.toASCIIString();
				   }
				   catch(Exception e) {
					   e.printStackTrace();
				   }
			   }


			   List<CategoryField> results = task.fields;
			   // Duplicate names or ids keep the last entry, since HashMap.put replaces.
			   fieldsByName = new HashMap<String, CategoryField>();
			   for (CategoryField field : results) {
				   fieldsByName.put(field.name, field);
			   }
			   contentTypes = task.items;
			   contentTypesById = new HashMap<String, ContentType>();
			   for (ContentType ct : contentTypes) {
				   contentTypesById.put(ct.contentTypeId, ct);
			   }
			   views = task.results;
			   // The view must be resolved before the download, which takes currentView.
			   resolveCurrentView();
			   // The first page asks for MyApp.pageSize items with an empty continuation.
			   DownloadListItemsRunnable loadItemsTask = new DownloadListItemsRunnable(spList, folderUrl, null, numItems, "", contentTypes, currentView, true, (mode == 1), null);
			   currentTask = new SyncTask(9, DocumentFragment.this, loadItemsTask);
			   currentTask.execute();
		   }
		   else {
			   String message = "Error initializing list.";
			   if (task.error != null && !org.apache.commons.lang3.StringUtils.isEmpty(task.error.getMessage())) {
				   message = "Error initializing list. " + task.error.getMessage();
			   }
			   showMessageDialog("Error initializing list", message);
			   }
	   
	   }

	/**
	 * Picks currentView: the bookmark's view name when set, else the name saved in ListTable,
	 * which is also stored in currentViewId; a missing match falls back to defaultView. viewCount
	 * comes from the bookmark's field count when present, else from ListTable.
	 */
	private void resolveCurrentView() {
		if (views == null || views.size() == 0) {
			return;
		}
		
		String targetViewName;
		
		if (!org.apache.commons.lang3.StringUtils.isEmpty(bookmarkViewId)) {
			targetViewName = bookmarkViewId;
		}
		else {
			currentViewId = ListTable.getInstance().getViewId(site.id, spList.rootFolder);
			targetViewName = currentViewId;
		}
		
		currentView = null;
		defaultView = views.get(0);
		// The loop never breaks, so if several views share the wanted name, or several are flagged
		// default, the last one wins.
		for (ViewInfo view : views) {
			if (org.apache.commons.lang3.StringUtils.equals(view.name, targetViewName)) {
				currentView = view;	
			}
			if (view.isDefault) {
				defaultView = view;
			}
		}
		if (currentView == null) {
			// Falls back to the default view.
			currentView = defaultView;
		}
		if (bookmarkFieldCount != null) {
			viewCount = Integer.valueOf(bookmarkFieldCount);
		}
		else {
			viewCount = ListTable.getInstance().getDisplayPropertiesCount(site.id, spList.rootFolder);
		}
	}

	   /**
	    * true drops the cached list data and reruns the whole chain from the metadata load (task
	    * 32), picking up new views, fields and content types; false only refetches the first page
	    * with the current view and content types (task 9).
	    */
	   public void loadItems(boolean loadAll) {
		   if (loadAll) {
			   DataManager.getInstance().deleteListData(site.id, spList.rootFolder);
			   
			   currentTask = new SyncTask(32, DocumentFragment.this, new ListLoadTask(site, siteUrl, spList.rootFolder, MyApp.useCache));
			   currentTask.execute();
		   }
		   else {
			   int numItems = MyApp.pageSize;
			   
			   DownloadListItemsRunnable loadItemsTask = new DownloadListItemsRunnable(spList, folderUrl, null, numItems, "", contentTypes, currentView, true, (mode == 1), null);
			   currentTask = new SyncTask(9, DocumentFragment.this, loadItemsTask);
			   currentTask.execute();
		   }
	   }
	   
	   /**
	    * Turns every checked row into a bookmark and attaches it under nodeContainer: containers
	    * become ListBookmark entries with the current view name, other items FileItem entries.
	    * Positions index listItems.items directly.
	    */
	   private void addCheckedToFavourites() {
		   SiteBookmark favourite = null;
		   for (Map.Entry<Integer, Boolean> entry : this.checkedItems.entrySet()) {
			   if (entry.getValue()) {
				   int position = entry.getKey();
				   ListItem li = listItems.items.get(position);

				   if (li.isBooleanTrue()) {
						String title = "";
						FieldValue fv;
						if (li.fieldValues != null && li.fieldValues.get("FileLeafRef") != null && !org.apache.commons.lang3.StringUtils.isEmpty((fv = li.fieldValues.get("FileLeafRef")).value)) {
							title = fv.value;
							
							// Keeps the text after the first '#', so "7;#Docs" gives "Docs"; a
							// value without '#' is used whole.
							int i= title.indexOf('#');
							if (i >= 0) {
								title = title.substring(i + 1);
							}
								
						}
						
						String currentViewName = this.currentView != null ? currentView.name : "";
						
						favourite = new ListBookmark(0, title, "",
								site.id, siteUrl, spList.rootFolder,
								spList.templateId, li.encodedAbsUrl, currentViewName, -1, 0);
				   }
				   else {
						favourite = new FileItem(0, li.title, "", site.id, siteUrl,
								spList.rootFolder, li.itemId, li.contentTypeId, 0);
				   }

				   attachItem(favourite, nodeContainer);
			   
			   }
			   
		   }
		   
	   }
	   
	/**
	 * Builds a bookmark for one item and opens the add-to-favourites dialog full screen.
	 * Containers become a ListBookmark titled with serverUrl, items whose getNumericId() is 3 a
	 * FileBookmark titled with serverUrl, and any other item a FileBookmark titled defaultTitle.
	 * The dialog's target is this fragment, which implements OnBookmarkAddedListener.
	 */
	public void addToFavourites(ListItem li, String defaultTitle) {
		int templateId = li.getNumericId();
		SiteBookmark favourite = null;
		
		if (li.isBooleanTrue()) {
			String title = li.serverUrl;
			String currentViewName = this.currentView != null ? currentView.name : "";
			
			favourite = new ListBookmark(0, title, "",
					site.id, siteUrl, spList.rootFolder,
					spList.templateId, li.encodedAbsUrl, currentViewName, -1, 0);			
		}
		else if (templateId == 3) {		
			String title = li.serverUrl;
			favourite = new FileBookmark(0, title, "", site.id, siteUrl,
					spList.rootFolder, li.itemId, li.contentTypeId, li.fileSizeDisplay, 0);
		}
		else {
			String title = defaultTitle;
			favourite = new FileBookmark(0, title, "", site.id, siteUrl,
					spList.rootFolder, li.itemId, li.contentTypeId, li.fileSizeDisplay, 0);
		}
		
		AddToFavouritesDialogFragment prd = AddToFavouritesDialogFragment.newInstance(favourite);
		prd.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

		prd.setTargetFragment(this, 0);
		prd.show(getFragmentManager(), "add_to_favourites_dialog");
	
	}
	   
	   
	/**
	 * Row adapter for lists other than template 108, reading listItems.items by position;
	 * containers show a folder row with child counts, other items an icon chosen by getNumericId()
	 * and a title with a summary line.
	 */
	class ListItemAdapter extends BaseAdapter {
		final DocumentFragment fragment = DocumentFragment.this;

		private ListItemAdapter() {
		}
		
		@Override
		public int getViewTypeCount() {
			//0 - list item
			//1 - folder
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The ListView only hands back a recycled row of the same type, so folder and item
			// rows are not mixed even though both inflate generic_list_item2.
			if (listItems.items.get(position).isBooleanTrue()) {
				return 1;
			}
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem li = DocumentFragment.this.listItems.items.get(position);
			View row = convertView;

			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.generic_list_item2, null);
			}
			ImageView imgDocType = (ImageView) row.findViewById(R.id.imgDocType);
			
			if (li.isBooleanTrue()) {
				String title = "";
			   TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
			   imgDocType.setImageResource(R.drawable.ic_folder_teal_36dp);
			   
				   if (li.fieldValues != null && li.fieldValues.get("FileLeafRef") != null) {
					   FieldValue fv = li.fieldValues.get("FileLeafRef");
					   if (!org.apache.commons.lang3.StringUtils.isEmpty(fv.value)) {
					   title = fv.value;
						// The folder title is the FileLeafRef text after the first '#', so
						// "3;#Archive" gives "Archive".
						int i= title.indexOf('#');
						if (i >= 0) {
							title = title.substring(i + 1);
						}

					   }	
					   
					   String subtitle = "";
					   TextView txtSubtitle = (TextView) row.findViewById(R.id.txtSubtitle);
					   // A negative folderChildCount hides the subtitle. Otherwise, for example, 2
					   // subfolders and 1 item give "2 subfolders / 1 item" with the words taken
					   // from string resources, and 0 of both gives "no items".
					   if (li.folderChildCount >= 0) {
					   txtSubtitle.setVisibility(View.VISIBLE);
					   int itemCount = li.itemChildCount;
					   int subfolderCount = li.folderChildCount;
					   if (subfolderCount == 0 && itemCount == 0) {
						   subtitle = "no items";
					   }
					   else {
						   if (subfolderCount == 1) {
							   subtitle = String.format("%d %s", subfolderCount, getString(R.string.subfolder));
						   }
						   else if (subfolderCount > 1) {
							   subtitle = String.format("%d %s", subfolderCount, getString(R.string.subfolders));
						   }
						   if (subfolderCount > 0 && itemCount > 0) {
							   subtitle += " / ";
						   }
						   if (itemCount == 1) {
							   subtitle += String.format("%d %s", itemCount, getString(R.string.item));   
						   }
						   else if (itemCount > 1) {
							   subtitle += String.format("%d %s", itemCount, getString(R.string.items));   
						   }
					   }
					   txtSubtitle.setText(subtitle);
					   }
					   else {
					   txtSubtitle.setVisibility(View.GONE);
					   }
				   }
			   txtTitle.setText(title);
			}
			else {
			   TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
			   TextView txtSubtitle = (TextView) row.findViewById(R.id.txtSubtitle);
			   // Item icons are chosen by getNumericId(): 8, 6, 10 or 5, and 7 have their own
			   // images; any other value shows the plain list-item image, or the paperclip variant
			   // when there are attachments.
			   if (li.getNumericId() == 8) {
				   imgDocType.setImageResource(R.drawable.ic_contact_phone_teal_36dp);
			   }
			   else if (li.getNumericId() == 6) {
				   imgDocType.setImageResource(R.drawable.announcements);
			     }
			   else if (li.getNumericId() == 10 || li.getNumericId() == 5) {
				   imgDocType.setImageResource(R.drawable.tasks);
			      } 
			     else if (li.getNumericId() == 7) {
			    	 imgDocType.setImageResource(R.drawable.web);
			     }
			     else {
					ArrayList<String> atts = li.attachments;
					if (atts != null && atts.size() > 0) {
						imgDocType.setImageResource(R.drawable.listitem_with_paperclip);
					}
					else {
						imgDocType.setImageResource(R.drawable.listitem);
					}
			     }
			   
			   String title = li.title;
			   String summary = "";
			   
			   // An empty title shows as the no_title string in parentheses.
			   if (org.apache.commons.lang3.StringUtils.isEmpty(title)){
				   String notitle = getString(R.string.no_title);
				   title = "(" + notitle + ")";
			   }
			   
				// For getNumericId() 7 the title is the URL field's text after the first comma,
				// trimmed, and the summary is the Comments field, so a value "x, Team page" shows
				// "Team page"; any exception keeps the title and summary found so far.
				if (li.getNumericId() == 7) {
					try {
						FieldValue urlField = li.fieldValues.get("URL");
						if (urlField != null) {
							String description = org.apache.commons.lang3.StringUtils.substringAfter(urlField.value, ",");
							description = org.apache.commons.lang3.StringUtils.trim(description);
							
							title = description;
						}
						
						FieldValue commentField = li.fieldValues.get("Comments");
						if (commentField != null) {
							summary = commentField.value;
						}
						
					}
					catch (Exception e) {
						
					}
				

				}
				else {
					// Other items get a summary from DocumentUtils.buildItemSummary using
					// viewCount, the current view's fields (an empty list when no view is set) and
					// the item's content type.
					ContentType ct = contentTypesById.get(li.contentTypeId);
					ArrayList viewFields = new ArrayList();
					if (currentView != null) {
						viewFields = currentView.viewFields;
					}
					summary = DocumentUtils.buildItemSummary(li, viewCount, viewFields, ct, fieldsByName);
				}

			   txtTitle.setText(title);

			   txtSubtitle.setText(summary);
			   
			}
			
			ImageView imgContext = (ImageView) row.findViewById(R.id.imgContextMenu);
			
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
		      // Row controls depend on mode: browsing shows the menu icon on non-folder rows, mode
		      // 2 shows a check box, and mode 1 shows neither.
		      if (mode == 0) {
		    	  if (li.isBooleanTrue()) {
					   imgContext.setVisibility(View.GONE);
				   }
		    	  else {
				      imgContext.setVisibility(View.VISIBLE);
		    	  }
			      checkBox.setVisibility(View.GONE);
		      }
		      else if (mode == 2) {
		    	  imgContext.setVisibility(View.GONE);
		    	  checkBox.setVisibility(View.VISIBLE);
		    	  // The position tag tells ListItemCheckBoxClickListener which entry of
		    	  // checkedItems to update; the checked state is set on every bind because rows
		    	  // are recycled across positions.
		    	  checkBox.setTag(position);
					Boolean checked = checkedItems.get(position);
					if (checked != null && checked) {
						checkBox.setChecked(true);
					}
					else {
						checkBox.setChecked(false);
					}						
					checkBox.setOnClickListener(new ListItemCheckBoxClickListener(this));
		      }
		      
		      else if (mode == 1) {
		    	  imgContext.setVisibility(View.GONE);
		    	  checkBox.setVisibility(View.GONE);
		      }
		      
			// The menu-icon listener is attached in every mode, even where the icon is hidden.
			imgContext.setOnClickListener(new ListItemMenuClickListener(this));
	         return row;
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are the positions themselves.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return listItems.items.get(position);
		}

		@Override
		public int getCount() {
			return listItems.items.size();
		}
		
	}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Browse mode handles the action-bar items: add and new-folder go through the content-type
	// choice, refresh reloads everything, and view opens the view dialog.
	if (mode == 0) {
	  switch (item.getItemId()) {
	    case R.id.add:{
	    	// Before the metadata has loaded there are no content types, so add does nothing.
	    	if (contentTypes == null) {
	    		return true;
	    	}
	    	if (spList.templateId == 108) {
	    		String id = null;
	    		// Topics use base type 2, replies inside a folder use base type 9.
	    		int ctTypeId = 2;
	    		if (!org.apache.commons.lang3.StringUtils.isEmpty(folderUrl)) {
	    			ctTypeId = 9;
	    		}
	    		// The first content type with the wanted base type is used; when none matches, add
	    		// does nothing.
	    		for(ContentType ct : contentTypes) {
	    			if (ct.getBaseType() == ctTypeId) {
	    				id = ct.contentTypeId;
			    		break;
	    			}
	    		}
	    		if (id != null) {
			    	openNewItemForm(id, contentTypes, null);
	    		}
	    	}
	    	else {
		    	// Other lists offer the visible content types: none does nothing, one opens the
		    	// form, and several open chooser dialog 9.
		    	ArrayList<ContentType> types = DocumentUtils.getVisibleFields(contentTypes);
				if (types.size() == 0) {
					return true;
				}
				else if (types.size() == 1) {
					openNewItemForm(types.get(0).contentTypeId, types, null);
				}
				else {
					chooseContentType(types, null);
				}
	    	}

	      return true;
	  }
	  
	  case R.id.new_folder:{
	     newFolder();
	     return true;
	  }
	  
	  case R.id.refresh:{
		  // Refresh passes true, so cached list data is deleted and the metadata is reloaded
		  // before the items.
		  loadItems(true);

	     return true;
	  }
	  
	  case R.id.view:{
		  showViewSelection();
		     
		     return true;
	  }
	  
	  case R.id.contacts_sync: {
		  openContactsSync();
		  return true;
	  }
	  
	  default:{
	     return super.onOptionsItemSelected(item);
	  }
	  }
	}
	
	else if (mode == 1) {
	    // In mode 1, Cancel (0) finishes the whole activity, and Copy Here (1) opens a new-item
	    // form carrying copyToUris, through the chooser when there are several visible content
	    // types.
	    switch (item.getItemId()) {
	    	case 0:{
	    		getActivity().finish();
	    		break;
	    	}
	    	case 1:{
	    		try {
	    			ArrayList<ContentType> types = DocumentUtils.getVisibleFields(contentTypes);

	    			if (types.size() == 0) {
	    				return true;
	    			}
	    			else if (types.size() == 1) {
	    				openNewItemForm(types.get(0).contentTypeId, types, copyToUris);
	    			}
	    			else {
	    				chooseContentType(types, copyToUris);
	    			}
	    		}
	    		catch (Exception ex) {
	    			// Any failure here is printed and its message shown in a dialog.
	    			ex.printStackTrace();
	    			showMessageDialog((String) null, ex.getMessage());
	    		}
	    		break;
	    	}
	    }
	}
	
	else	if (mode == 2) {
	    // In mode 2, id 0 adds the checked rows as bookmarks before popping back to the
	    // "start_favourite_fragment" entry; id 1 pops back without adding.
	    switch (item.getItemId()) {
	    	case 0:{
	    		addCheckedToFavourites();
	    		popBackStack("start_favourite_fragment");
	    		break;
	    	}
	    	case 1:{
	    		popBackStack("start_favourite_fragment");
	    		break;
	    	}
	    }		
	}
	// Modes other than 0 report every item as handled, whatever its id.
	return true;
}
/**
 * Lists the types by name with their index as key, so types A and B give keys "0" and "1"; the
 * type list and any copy URIs ride in the passthrough bundle, and onChoiceSelected maps the chosen
 * key back to a type.
 */
private void chooseContentType(ArrayList<ContentType> types, ArrayList<Uri> uris) {
	Bundle b = new Bundle();
	ArrayList<StringPairParcelable> choices = new ArrayList<StringPairParcelable>();
	for (int i=0; i<types.size(); i++) {
		choices.add(new StringPairParcelable(String.valueOf(i), types.get(i).name));
	}
	b.putParcelableArrayList("choices", choices);
	b.putString("title", getString(R.string.content_type_prompt));
	Bundle passthroughBundle = new Bundle();
	passthroughBundle.putParcelableArrayList("content_types", types);
	if (uris != null) {
		passthroughBundle.putParcelableArrayList("CopyToUri", uris);
	}
	b.putBundle("passthrough", passthroughBundle);
	createDialog(9, b, 9);
	
}

	/**
	 * Builds the dialog for an id after dismissing any fragment with that id. Dialogs 3, 9, 25 and
	 * 30 are tagged with the id as text and get requestCode as their target request code, so the
	 * answer comes back through the matching callback; unknown ids go to the superclass.
	 */
	@Override
	public android.support.v4.app.DialogFragment createDialog(int id, Bundle args, int requestCode) {
		String tag = Integer.toString(id);
		dismissFragment(id);
		android.support.v4.app.DialogFragment dialog;
		if (id == 3) {
			String message = getString(R.string.confirm_file_deletion);
			String title = getString(R.string.delete_item);
			String yes = getString(R.string.yes);
			dialog = ConfirmDialogFragment.newInstance(message, title, getString(R.string.cancel), yes, args);
			dialog.show(getFragmentManager(), tag);
			dialog.setTargetFragment(this, requestCode);
		}
		else if (id == 9) {
			String title = args.getString("title");
			dialog = ChoiceDialogFragment.newInstance(args.getParcelableArrayList("choices"), title, args.getBundle("passthrough"));
			dialog.setTargetFragment(this, requestCode);
			dialog.show(getFragmentManager(), tag);
		}
		else if (id == 25) {
			dialog = PasswordDialogFragment.newInstance("Create Folder", "Folder Name: ", getString(R.string.cancel), "Create",
					false, null, args);
			dialog.show(getFragmentManager(), tag);
			dialog.setTargetFragment(this, requestCode);
		}
		else if (id == 29) {
			// The view dialog uses the fixed tag "ViewSelection" and request code 0, and reports
			// through onViewSelected.
			dialog = ViewSelectionDialog.newInstance(args.getStringArrayList("view_names"), args.getInt("current_view_Index"),
					args.getInt("view_count"), (Bundle) args.getParcelable("passthrough"));
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "ViewSelection");
		}
		else if (id == 30) {
			String existingFolderName = args.getString("existing_folder_name");
			String message = getString(R.string.specify_folder_name);
			String ok = getString(R.string.rename);
			dialog = PasswordDialogFragment.newInstance(null, message, getString(R.string.cancel), ok, false, existingFolderName, args);
			dialog.show(getFragmentManager(), tag);
			dialog.setTargetFragment(this, requestCode);
		}
		else {
			dialog = super.createDialog(id, args, requestCode);
		}
		return dialog;
	}
	
	/**
	 * Builds the folder's server path as the base URL's path plus the text after ";#" in
	 * FileLeafRef, so "/sites/a/Docs" and "5;#Old" give "/sites/a/Docs/Old", then starts rename
	 * task 39. Without that value or a new title nothing starts, and a malformed base URL is only
	 * printed.
	 */
	private void renameFolder(ListItem li, String newTitle) {
		try {
			String listUrl = !org.apache.commons.lang3.StringUtils.isEmpty(folderUrl) ? folderUrl : spList.listId;
			URL url = new URL(listUrl);
	
			String path = url.getPath();
			
		    String fullPath = "";
		    
		    FieldValue fileRef = li.fieldValues.get("FileLeafRef");
	        if (fileRef != null) {
	        	String refDisplay = fileRef.value;
	        	
	        	if (!org.apache.commons.lang3.StringUtils.isEmpty(refDisplay)) {
		        	fullPath = String.format("%s/%s", path, org.apache.commons.lang3.StringUtils.substringAfter(refDisplay, ";#"));
					}
	        }
	        		
	        if (!org.apache.commons.lang3.StringUtils.isEmpty(fullPath) && !org.apache.commons.lang3.StringUtils.isEmpty(newTitle)) {
		        ConnectTask ct = new ConnectTask(site, siteUrl, spList.rootFolder, li.itemId, fullPath, newTitle);
		        currentTask = new SyncTask(39, this, ct);
		        currentTask.execute();
	        }
				
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A successful result for request 6, 7 or 17 reloads the first page; other results are
		// ignored.
		if (resultCode == Activity.RESULT_OK && (requestCode == 7 || requestCode == 6 || requestCode == 17)) {
			loadItems(false);
		}
	}
	
	/**
	 * A successful folder creation shows a toast and reloads the first page; a failure shows
	 * nothing here.
	 */
	private void onCreateFolderResult(LoadListTask targetTask) {
		if (getActivity() != null && targetTask.result.isSuccess()) {
			String message = "Create folder is successful.";
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			loadItems(false);
		}
	}
	
	/**
	 * Requests up to 80 search results from startIndex. Sites whose stored version number is 14 or
	 * lower are searched by the decoded listId, newer ones by rootFolder.
	 */
	void loadSearchResults(String searchText, int startIndex) {
		boolean useBasicSearch = SiteDatabase.getInstance().isUseBasicSearch(site.id);
	
		String listId = SiteDatabase.getInstance().getSharePointVersion(site.id) <= 14 ? URLDecoder.decode(spList.listId) : spList.rootFolder;
		currentTask = new SyncTask(12, DocumentFragment.this, new SearchTask(site, siteUrl, listId,
	            searchText, 80, startIndex, useBasicSearch));
		currentTask.execute();
	}
	
	/**
	 * Shows the search page and merges one batch of results. Web-page-library results are kept as
	 * is, document-library results only when isDocument is set, and any other result only when its
	 * path's query has an ID parameter, which is copied into owsId. A result that fails to parse
	 * is logged and dropped.
	 */
	private void onSearchResults(SearchTask task) {
	      if (task.status == 1) {
	         showView(1);
	         SearchResult result = task.result;
	         List<SearchResultItem> items = result._SearchResultItems;
	         int numItems = items.size();
	         if (searchPage == 1) {
	        	 searchResults.clear();
	         }
	         searchPage += numItems;
	         
	         for (SearchResultItem item : items) {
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
	        	 // Results kept this way are tagged with this list's rootFolder.
	        	 item.listId = spList.rootFolder;
	        	
	        	 List<NameValuePair> pairs = URLEncodedUtils.parse(new URI(FileUtils.encodeUrl(item.path)), "UTF-8");
	        	 // Only results carrying an item ID in their query are kept.
	        	 for (NameValuePair nv : pairs) {
	        		 if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(nv.getName(), "ID")) {
	        			 item.owsId = nv.getValue();
	        			 if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(item.contentClass, "STS_ListItem_PictureLibrary")) {
	        				 if (item.path != null) {
	        					 // Picture-library paths are rebuilt as the part before the last
	        					 // '?' plus the parsed query pairs encoded again.
	        					 String newPath = item.path.substring(0, item.path.lastIndexOf("?"));
		        				 List<NameValuePair> nvp = new LinkedList<NameValuePair>();
	
		        				 nvp.add(new BasicNameValuePair("ID", item.owsId));
		        				 newPath = newPath + "?" + URLEncodedUtils.format(pairs, "utf-8");
		        				 item.path = newPath;
	        				 }
	        			 }
		        		 searchResults.add(item);
	        			 break;
	        		 }
	        	 }
	         }
	         catch (Exception ex) {
	        	 Log.v(TAG, "ex = " + ex);
	         }
	         }

	         // The search list is refreshed and scrolled back to the top.
	         searchAdapter.notifyDataSetChanged();
	         searchListView.setSelection(0);
	      }
	}
	
	/**
	 * Runs the stored menu action on the loaded item; a failed load or a detached fragment does
	 * nothing.
	 */
	private void onFavouriteResult(ItemLoadTask task) {
		if (task.status == 1) {
			int itemId = (Integer) task.defaultItemId;
			if (getActivity() != null) {
		    	handleItemAction(task.headerItem, itemId);
			}
		}
		else {
			getActivity();
		}
	}
	

	
	/**
	 * Caches the child views of one search result row; each accessor looks up its view once and
	 * keeps it, and the holder travels as the row's tag.
	 */
	private static class SearchResultHolder {
		ImageView docTypeImage = null;
		TextView fileNameView = null;
		TextView modifiedView = null;
		TextView fileSizeView = null;
		TextView searchSummaryView = null;
		ImageView contextMenuImage = null;
		View rootView;
		SearchResultHolder(View rootView) {
			this.rootView = rootView;
		}
		ImageView contextMenuImage() {
			if (contextMenuImage == null) {
				contextMenuImage = (ImageView) rootView.findViewById(com.evravex.spconnect3.R.id.imgContextMenu);
			}
			return contextMenuImage;
		}
		
		ImageView docTypeImage() {
			if (docTypeImage== null) {
				docTypeImage = (ImageView) rootView.findViewById(R.id.imgDocType);
			}
			return docTypeImage;
		}

		TextView fileSizeView() {
			if (fileSizeView == null) {
				fileSizeView = (TextView) rootView.findViewById(R.id.txtFilesize);
			}
			return fileSizeView;
		}

		TextView fileNameView() {
			if (fileNameView == null) {
				fileNameView = (TextView) rootView.findViewById(R.id.txtFilename);
			}
			return fileNameView;
		}
		TextView modifiedView() {
			if (modifiedView == null) {
				modifiedView = (TextView) rootView.findViewById(R.id.txtModifiedTime);
			}
			return modifiedView;
		}
		TextView searchSummaryView() {
			if (searchSummaryView == null) {
				searchSummaryView = (TextView) rootView.findViewById(R.id.txtSearchSummay);
			}
			return searchSummaryView;
		}
	}
	
	/**
	 * Row adapter over searchResults; rows show the document URL or the title, the item's icon,
	 * the write date and the summary HTML, with the file size and check-out views hidden.
	 */
	class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {
	   final DocumentFragment fragment = DocumentFragment.this;
	   private Context context;
	   
	   public SearchResultAdapter(Context context, int textViewResourceId,
	         List<SearchResultItem> objects) {
	      super(context, textViewResourceId, objects);
	      
	      this.context = context;
	   }
	   
	   @Override
	   public View getView(final int position, View convertView, ViewGroup parent) {
		  SearchResultHolder holder = null;
	      View theView = null;
	      if (convertView == null) {
	         LayoutInflater inflater = (LayoutInflater) context
	               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         theView = inflater.inflate(R.layout.doclib_searchresult_row, null);
	         holder = new SearchResultHolder(theView);
	         theView.setTag(holder);
	      }
	      else {
	    	  holder = (SearchResultHolder) convertView.getTag();
	          theView = convertView; 
	      }
	      
	      SearchResultItem item = getItem(position);

	      ImageView docTypeImage = holder.docTypeImage();
	      TextView fileNameView = holder.fileNameView();
	      TextView modifiedView = holder.modifiedView();
	      TextView fileSizeView = holder.fileSizeView();
	      TextView searchSummaryView = holder.searchSummaryView();
	      
	      ImageView contextMenuImage = holder.contextMenuImage();

	      try {
	    	  // Documents show their URL and other results their title; any exception is printed.
	    	  if (item.isDocument) {
		    	  fileNameView.setText(item.getUrl());
	    	  }
	    	  else {
	    		  fileNameView.setText(item.title);
	    	  }
	      }
	      catch (Exception ex) {
	    	  ex.printStackTrace();
	      }
	      
	      View layoutModified = theView.findViewById(R.id.layoutModified);
	      
	      layoutModified.setVisibility(View.VISIBLE);
	      
	      
         String fileName = item.getFileName();
         
         docTypeImage.setImageResource(item.getIconResId());
         
          contextMenuImage.setVisibility(View.VISIBLE);
	      contextMenuImage.setOnClickListener(new ListSearchResultMenuClickListener(this));
	      
	         // writeDate is formatted with Joda-Time's short date-time style for the default
	         // locale.
	         String modified = new LocalDateTime(item.writeDate).toString(DateTimeFormat.shortDateTime());
	         modifiedView.setText(modified);
	         
	         fileSizeView.setVisibility(View.GONE);
	         
	         // The summary is trimmed and parsed as HTML, so its markup is rendered rather than
	         // shown as tags.
	         String sum = org.apache.commons.lang3.StringUtils.trim(item.summary);
		      Spanned summarySpanned = Html.fromHtml(sum);
		      if (summarySpanned != null) {
		    	  searchSummaryView.setText(summarySpanned);
		      }
		      else {
		    	  searchSummaryView.setText("");
		      }

		      View checkOutView = theView.findViewById(R.id.layoutCheckOutTo);
		      checkOutView.setVisibility(View.GONE);
	      
	      return theView;
	      
	   }
	}

	/**
	 * An edited item triggers a reload of the first page.
	 */
	@Override
	public void onItemUpdated(ListItem li) {
		loadItems(false);
	}

	@Override
	public List<BookmarkNode> getSelectedBookmarks() {
		List<BookmarkNode> favourites = new ArrayList<BookmarkNode>();
		SiteBookmark favourite = null;
		for (Map.Entry<Integer, Boolean> entry : this.checkedItems.entrySet()) {
			if (entry.getValue()) {
				int position = entry.getKey();
				ListItem li = listItems.items.get(position);

				if (li.isBooleanTrue()) {
					String fileName = "";
					FieldValue fv;
					if (li.fieldValues != null && li.fieldValues.get("FileLeafRef") != null && !org.apache.commons.lang3.StringUtils.isEmpty((fv = li.fieldValues.get("FileLeafRef")).value)) {
						fileName = fv.value;
						
						int i= fileName.indexOf('#');
						if (i >= 0) {
							fileName = fileName.substring(i + 1);
						}
							
					}
					
					String currentViewName = this.currentView != null ? currentView.name : "";
					favourite = new ListBookmark(0, fileName, "",
							site.id, siteUrl, spList.rootFolder,
							spList.templateId, li.encodedAbsUrl, currentViewName, -1, 0);
				}
				   else {
						favourite = new FileItem(0, li.title, "", site.id, siteUrl,
								this.spList.rootFolder, li.itemId, li.contentTypeId, 0);
				   }
				
				favourites.add(favourite);
				
			}
			
		}
		
		return favourites;
	}

	@Override
	public void onBookmarkAdded(BookmarkNode node, BookmarkFolder addedToFolder) {
		if (node != null && addedToFolder != null) {
			attachItem(node, addedToFolder);
		}
	}

@Override
public void onPrepareOptionsMenu(Menu menu) {
	super.onPrepareOptionsMenu(menu);
	// Hides add on template 108 lists when DisableAddDiscussionReply was passed as true.
	if (spList.templateId == 108 && disableAddDiscussionReply) {
  MenuItem menuAdd = menu.findItem(R.id.add);
  menuAdd.setVisible(false);
	}
}

@Override
public void onItemAdded(ListItem li) {
}

@Override
public void onChoiceSelected(StringPairParcelable selectedChoice, Bundle passThrough, int requestCode) {
	   // For request 9 the chosen key is the index into the passed-through type list; the form
	   // gets that type, the whole list and any copy URIs.
	   if (requestCode == 9) {
		   ArrayList<ContentType> types = passThrough.getParcelableArrayList("content_types");
		   ArrayList<Uri> uris = passThrough.getParcelableArrayList("CopyToUri");

		    ContentType ct = types.get(Integer.valueOf(selectedChoice.key));
			String id = ct.contentTypeId;
			openNewItemForm(id, types, uris);
	    }
}

	/**
	 * Applies the chosen view and display count, saves both in ListTable and reloads. Index -1
	 * means the default view; the saved name is then empty, so resolveCurrentView later falls back
	 * to the default too.
	 */
	@Override
	public void onViewSelected(int index, int count, Bundle args, int requestCode) {
		String targetViewName = "";
		if (index >= 0) {
			ViewInfo view = views.get(index);
			targetViewName = view.name;
			currentView = view;
		}
		else if (index == -1) {
			// Falls back to the default view.
			currentView = defaultView;
		}
		ListTable.getInstance().saveViewId(targetViewName, site.id, spList.rootFolder);
		this.currentViewId = targetViewName;
		viewCount = count;
		ListTable.getInstance().saveDisplayPropertiesCount(count, site.id, spList.rootFolder);
		loadItems(false);
	}

}
