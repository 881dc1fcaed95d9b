/*
 * Shows a bookmark tree, favourites or recent items as chosen by the "TreeType" argument, as a
 * grid and opens a tapped node by its type. Folders are entered in place and links go to a web
 * view. Site, list and file bookmarks look up their site connection, then either start a fragment
 * or run a chain of SyncTasks whose results come back through onTaskFinished. currentFolder and
 * nodes are shared by the adapter and every handler, and refresh keeps nodes equal to
 * currentFolder's children. listInfos and contentTypesByList are filled by task results so later
 * opens can skip network loads. Dialogs made in createDialog report back through onConfirmed and
 * onChoiceSelected by request code, and the grid gets its adapter only after the icon download
 * task finishes.
 */
package com.evravex.spconnect3;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evravex.spconnect3.bookmarks.BookmarkFolder;
import com.evravex.spconnect3.bookmarks.BookmarkNode;
import com.evravex.spconnect3.bookmarks.BookmarkStore;
import com.evravex.spconnect3.bookmarks.FileBookmark;
import com.evravex.spconnect3.bookmarks.FileItem;
import com.evravex.spconnect3.bookmarks.LinkItem;
import com.evravex.spconnect3.bookmarks.ListBookmark;
import com.evravex.spconnect3.bookmarks.RootNodeProvider;
import com.evravex.spconnect3.bookmarks.RootNodeProvider.RootType;
import com.evravex.spconnect3.bookmarks.SimpleItem;
import com.evravex.spconnect3.bookmarks.SiteBookmark;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The int mode from the arguments sets the behaviour: mode 0 shows the full options menu, mode 3
 * turns taps into an edit or delete choice and lets rows be dragged by their handle, and modes 1
 * and 2 use a two-item pick menu instead.
 */
public class TreeFragment extends BaseFragment2
	implements SyncTask.TaskListener, ConfirmDialogFragment.ConfirmCallback,
	PropertiesFragment.PropertiesHost, AddFavouritesDialogFragment.BookmarkSelectionListener,
	AddToFavouritesDialogFragment.BookmarkProvider,
	OnStartDragListener, ContainerDialogFragment.ContainerDismissListener, ChoiceDialogFragment.ChoiceListener,
    BundleResultListener, WebLoginFragment.LoginCallback {

	/**
	 * Holds the latest started task; each step of a chain replaces it, and onTaskFinished sets it
	 * back to null before starting any follow-up task.
	 */
	private SyncTask _CurrentTask = null;
	private View fragmentView;
	private RecyclerView recyclerView;
	private ItemTouchHelper itemTouchHelper;
	private FavouritesAdapter adapter;
	/**
	 * The folder whose children are listed; it starts at the provider's root, openNode and
	 * onDataChanged move it, and a confirmed clear resets it to the root.
	 */
	BookmarkFolder currentFolder;
	/**
	 * The list the adapter binds from; because refresh reassigns it to
	 * currentFolder.getChildren(), adapter positions match the child indices passed to moveChild
	 * and removeChildAt.
	 */
	List<BookmarkNode> nodes;
	/**
	 * Read from the "mode" argument, so it is 0 when the argument is absent.
	 */
	int mode;
	/**
	 * Built once in onCreate for the chosen RootType and refreshed in place when the user confirms
	 * a clear.
	 */
	private RootNodeProvider bookmarkStore;
	private RootType listType = RootType.FAVOURITES;
    /**
     * Forwarded under "CopyToUri" to every site, list and document fragment opened from here.
     */
    public Uri copyToUri = null;
    /**
     * In mode 2, option item 0 attaches this node to nodeContainer before popping the back stack.
     */
    public BookmarkNode bookmarkToAdd = null;
    /**
     * Cache of lists keyed by ListInfo.rootFolder and filled from DataLoader results; when
     * openNode finds a list bookmark's listId here, it opens the list without a network load.
     */
    private Map<String,ListInfo> listInfos;
    /**
     * Content types keyed by list id, stored in onViewLoaded and read by openDocument; a list with
     * no entry here opens no properties view.
     */
    private Map<String,ArrayList<ContentType>> contentTypesByList;
    private Map<Integer,Boolean> checkedPositions;
    /**
     * Outside mode 3 this decides whether each row's drag handle is visible or gone.
     */
    private boolean showDragHandles = true;

	public TreeFragment() {

		Log.v("FavouritesFragment", "FavouritesFragment()");
	}

	@Override
	public void onDestroy() {

		Log.v("FavouritesFragment", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {

		Log.v("FavouritesFragment", "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {

		Log.v("FavouritesFragment", "onDetach");
		super.onDetach();
	}

	@Override
	public void onPause() {

		Log.v("FavouritesFragment", "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onStart() {

		Log.v("FavouritesFragment", "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {

		Log.v("FavouritesFragment", "onStop");
		super.onStop();
	}

	/**
	 * getArguments() must be non-null here. A "TreeType" of exactly "Recents" selects the recent
	 * list, and any other value, including a missing one, selects favourites, because
	 * StringUtils.equals treats null as unequal.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		Bundle args = getArguments();

		mode = args.getInt("mode");
		String treeType = args.getString("TreeType");
		listType = RootType.FAVOURITES;

		if(StringUtils.equals(treeType, "Recents")) {
			listType = RootType.RECENT;
		}

        // Both values stay null when the caller did not supply them.
        copyToUri = args.getParcelable("CopyToUri");
        bookmarkToAdd = args.getParcelable("node_bookmark_to_add");

		// currentFolder starts at the provider's root, and the log line below needs that root to
		// be non-null.
		bookmarkStore = new RootNodeProvider(MyApp.getAppContext(), listType);
		currentFolder = bookmarkStore.getRoot();
		Log.v("FavouritesFragment", "OnCreate(): _CurDir._Title = " + currentFolder.title);
        // The caches start empty for each new fragment instance, so lists are fetched again after
        // the fragment is recreated.
        listInfos = new HashMap<>();
        contentTypesByList = new HashMap<>();
        checkedPositions = new HashMap<>();
	}

	/**
	 * The inflated view is kept so that onActivityCreated can look up the RecyclerView once the
	 * activity exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.v("FavouritesFragment","onCreateView");
		fragmentView = inflater.inflate(R.layout.single_list_fragment2, container, false);
		setHasOptionsMenu(true);

		return fragmentView;
	}

	/**
	 * Builds the grid, touch handling and click handling, then starts the icon download; the
	 * adapter is attached only when that task reports back.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		Log.v("FavouritesFragment", "onActivityCreated(" + savedInstanceState + ")");
		super.onActivityCreated(savedInstanceState);

		if(mode == 2) {
			nodes = currentFolder.getChildren();
		}
		else {
			nodes = currentFolder.getChildren();
		}

		recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);

		recyclerView.setHasFixedSize(true);

        // A 120 dp thumbnail width is converted to pixels for this screen and passed to the grid
        // layout manager.
        int thumbnailWidth = (int) FileUtils.dpToPixels(120, getActivity());
		VarColumnGridLayoutManager gridLayoutManager =
			new VarColumnGridLayoutManager(getActivity(), thumbnailWidth);
		recyclerView.setLayoutManager(gridLayoutManager);
		adapter = new FavouritesAdapter(getContext(), this, mode);
		// The touch callback gets the adapter and the mode, and the helper attached here is the
		// one onStartDrag uses to begin a drag.
		ItemTouchHelper.Callback callback = new ReorderTouchCallback(adapter, mode);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		// Taps on grid items go to FavouritesClickListener, which is given this fragment.
		RecyclerItemClickSupport
			.attachTo(recyclerView)
			.setOnItemClickListener(new FavouritesClickListener(this));

		// Task type 46 downloads the icons of the current folder; onTaskFinished sets the adapter
		// for this type only when the task was not canceled, so until then the grid shows nothing.
		_CurrentTask = new SyncTask(46, this,
			new FavouriteIconDownloader(currentFolder, null, null));
		_CurrentTask.execute();
	}

	/**
	 * Binds the fragment's nodes field directly rather than a copy, so any change to nodes must be
	 * followed by a notify call, as refresh and canMoveItem do.
	 */
	public class FavouritesAdapter
		extends RecyclerView.Adapter<FavouriteViewHolder>
		implements ItemSelectionListener {

		/**
		 * Copied from the fragment's mode when the adapter is built, and used to choose between
		 * dragging and clicking the handle.
		 */
		private int viewMode;
		final OnStartDragListener listener;
		final TreeFragment outer = TreeFragment.this;

		public FavouritesAdapter(Context context, OnStartDragListener listener, int mode) {

			this.listener = listener;
			viewMode = mode;
		}

		@Override
		public FavouriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View v = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.favourites_item_2, parent, false);

			return new FavouriteViewHolder(v);
		}

		@Override
		public void onBindViewHolder(FavouriteViewHolder holder, int index) {

			Log.v("FavouritesFragmentRecyclerListAdapter",
				String.format("onBindViewHolder(%d)", index));

			// Reads the outer nodes list at bind time, so index must be a valid position in that
			// list.
			BookmarkNode node = nodes.get(index);
			holder.title.setText(node.title);

			// A node with a non-empty icon takes the cached file under files/icons, named by
			// FileUtils.getFileName of the icon string; if that file is absent the icon view is
			// left as it was and none of the type defaults below apply.
			if(!StringUtils.isEmpty(node.icon)) {

				File dataDir = getActivity().getFilesDir();
				File iconDir = new File(dataDir, "icons");

				try {
					// Constructing the URL only checks the icon string: a malformed one throws,
					// the catch below logs it, and the icon view keeps its current image.
					URL url = new URL(node.icon);
					File localFile = new File(iconDir, FileUtils.getFileName(node.icon));

					if(localFile.exists()) {
						holder.icon.setImageURI(Uri.fromFile(localFile));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(node instanceof LinkItem) {
				holder.icon.setImageResource(R.drawable.earth_node_72dp);
			}
			else if(node instanceof BookmarkFolder) {

				holder.icon.setImageResource(R.drawable.ic_folder_teal_72dp);
			}
			else if(node instanceof SimpleItem) {
				holder.icon.setImageResource(R.drawable.sub_site);
			}
			else if(node instanceof ListBookmark) {

				// A list bookmark that points at a folder, meaning a non-empty encodedFolderUrl,
				// shows the folder icon; otherwise its icon comes from serverTemplate.
				ListBookmark list = (ListBookmark) node;
				int iconResourceId = R.drawable.ic_folder_teal_72dp;

				if(StringUtils.isEmpty(list.encodedFolderUrl)) {
					iconResourceId = DocumentUtils.getListIconResource(list.serverTemplate);
				}

				holder.icon.setImageResource(iconResourceId);
			}
			else if(node instanceof FileBookmark) {

				FileBookmark file = (FileBookmark) node;

				// With an empty fileType no image is set, so the icon view keeps whatever it
				// already held.
				if(!StringUtils.isEmpty(file.fileType)) {
					int iconResourceId = DocumentUtils.getFileIconResource(file.fileType, false);
					holder.icon.setImageResource(iconResourceId);
				}
			}
			else if(node instanceof FileItem) {

				FileItem file = (FileItem)node;
				// The icon comes from the item's path, with 0 passed as the second argument.
				int iconResourceId = DocumentUtils.getItemIconResource(file.path, 0);
				holder.icon.setImageResource(iconResourceId);
			}

			// In mode 3 the handle is always shown and a touch on it starts a drag through this
			// adapter. In other modes its visibility follows showDragHandles, and a click is sent
			// to HandleClickListener with the position it had at bind time.
			if(viewMode == 3) {

				holder.dragHandle.setVisibility(View.VISIBLE);
				holder.dragHandle.setOnTouchListener(new DragTouchListener(this, holder));
			}
			else {
				if(showDragHandles) {
					holder.dragHandle.setVisibility(View.VISIBLE);
				}
				else {
					holder.dragHandle.setVisibility(View.GONE);
				}

                holder.dragHandle.setOnClickListener(new HandleClickListener(this, index));
			}
		}

		@Override
		public int getItemCount() {

			return nodes.size();
		}

		/**
		 * Applies the move to the folder first, then re-reads the children so nodes matches the
		 * new order, and only then notifies the view. It always returns true, so every move is
		 * accepted.
		 */
		@Override
		public boolean canMoveItem(int fromPosition, int toPosition) {

			Log.v("FavouritesFragmentRecyclerListAdapter",
				String.format("onItemMove(fromPosition = %d, toPosition = %d",
				fromPosition, toPosition));

			currentFolder.moveChild(fromPosition, toPosition);
			nodes = currentFolder.getChildren();
			notifyItemMoved(fromPosition, toPosition);

			return true;
		}

		/**
		 * Removes the child at this position from the folder, then rebuilds the whole list through
		 * refresh; onConfirmed calls it after a confirmed delete.
		 */
		@Override
		public void onItemChecked(int index) {

			Log.v("FavouritesFragmentRecyclerListAdapter",
				String.format("onItemDismiss(posistion = %d)", index));

			currentFolder.removeChildAt(index);
			refresh();
		}


		/**
		 * Only logs the drop; the reordering has already been applied in canMoveItem.
		 */
		@Override
		public void onItemMoved(int fromPosition, int toPosition) {

			Log.v("FavouritesFragmentRecyclerListAdapter",
				String.format("onDrop(fromPosition = %d, toPosition = %d)",
					fromPosition, toPosition));
		}
	}

	/**
	 * Looks up its three views once per inflated item layout.
	 */
	public static class FavouriteViewHolder
		extends RecyclerView.ViewHolder
		implements ProgressListener, MenuItem.OnMenuItemClickListener {

		public final ImageView icon;
		public final TextView title;
		public final ImageView dragHandle;

		public FavouriteViewHolder(View view) {
			super(view);

			icon = (ImageView) view.findViewById(R.id.imgDocType);
			title = (TextView) view.findViewById(R.id.txtTitle);
			dragHandle = (ImageView) view.findViewById(R.id.handle);
		}

		@Override
		public void onStart() {

			Log.v("FavouritesFragment", "onItemClear()");
			// Colour 0 is fully transparent, which clears the grey set in onFinish.
			itemView.setBackgroundColor(0);
		}

		@Override
		public void onFinish() {

			Log.v("FavouritesFragment", "onItemSelected()");
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		/**
		 * Returning true marks every menu click as handled.
		 */
		@Override
		public boolean onMenuItemClick(MenuItem item) {

			return true;
		}
	}

	/**
	 * Follows currentFolder, so the title changes as the user moves through folders.
	 */
	@Override
	public String getTitle() {
		return currentFolder.title;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		Log.v("FavouritesFragment", "onCreateContextMenu()");

		super.onCreateContextMenu(menu, v, menuInfo);

        // The cast requires menuInfo to come from an AdapterView; any other kind of menu info
        // throws ClassCastException.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int nodeIndex = mi.position;
	}

	/**
	 * Moves up one level; at the root, getParent() returns null and nothing changes.
	 */
	@Override
	public void onDataChanged() {

		Log.v("FavouritesFragment", "moveUp()");

		BookmarkFolder parentFolder = currentFolder.getParent();

		if(parentFolder != null) {

			currentFolder = parentFolder;

			if(mode == 2) {

				List<BookmarkFolder> folderList = nodeContainer.getChildFolders();
				nodes = new ArrayList<>();

				for(BookmarkFolder currentFolder : folderList) {

					nodes.add(currentFolder);
				}
			}
			else {
				nodes = currentFolder.getChildren();
			}

			// refresh reloads nodes from currentFolder's children, so the folder-only list built
			// above is replaced right away.
			refresh();
		}
	}

	@Override
	public void setupActionBar() {

		super.setupActionBar();
	}

	/**
	 * The order of the adds sets the positions AddPageDialogClickListener receives: 0 for the
	 * first entry and 1 for the second.
	 */
	public void showAddDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select a Favorites Type:-");
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
			android.R.layout.select_dialog_singlechoice);
		adapter.add("SharePoint Item");
		adapter.add("Web Page");

		builder.setNegativeButton(getString(R.string.cancel), new DismissClickListener(this));
		builder.setAdapter(adapter, new AddPageDialogClickListener(this));
		builder.show();
	}

	/**
	 * Request 25 opens a text prompt, and the name typed there comes back in onConfirmed.
	 */
	public void showNewFolderDialog() {

		createDialog(25, new Bundle(), 25);
	}

	/**
	 * nodes must be reassigned before notifyDataSetChanged, because the rebind that follows reads
	 * nodes at each position.
	 */
	public void refresh() {

		Log.v("FavouritesFragment", "refresh() - _CurDir = " + currentFolder);

		setupActionBar();
		nodes = currentFolder.getChildren();

		adapter.notifyDataSetChanged();
	}

	/**
	 * Provides the current folder to the dialogs that add bookmarks.
	 */
	@Override
	public BookmarkFolder getBookmark() {

		return currentFolder;
	}

	/**
	 * In mode 3 a tap offers choices with keys "0" (edit) and "1" (delete); the node and its
	 * position travel in the passthrough bundle, and the answer arrives in onChoiceSelected under
	 * request 32. In other modes the node's type decides what opens.
	 */
	public void openNode(BookmarkNode node, int position) {

		if(mode == 3) {

			Bundle args = new Bundle();
			ArrayList<StringPairParcelable> choices = new ArrayList<>();
			choices.add(new StringPairParcelable(String.valueOf(0), getString(R.string.edit_properties)));
			choices.add(new StringPairParcelable(String.valueOf(1), getString(R.string.delete)));
			args.putParcelableArrayList("choices", choices);

			Bundle passthrough = new Bundle();
			passthrough.putParcelable("node_bookmark", node);
			passthrough.putInt("position", position);
			args.putBundle("passthrough", passthrough);
			createDialog(32, args, 32);
		}
		else {

			SiteDatabase siteDb = SiteDatabase.getInstance();

			// Only the first connection found for the id is used; when none is found the login
			// step is skipped and the node goes on to the type checks below.
			if(node instanceof SiteBookmark) {

				List<SiteConnection> sites = siteDb.getSites(((SiteBookmark) node).siteId);

				if(sites != null && sites.size() > 0) {

					SiteConnection site = sites.get(0);

					// Sites of this type that are not the active one sign in through the web login first
					if(site.authMode == 4 && !site.equals(MyApp.activeSite)) {

						Bundle args = new Bundle();
						args.putParcelable("Site", site);
						args.putParcelable("passthrough", node);
						startFragment(this, WebLoginFragment.class.getName(), args);
						return;
					}
				}
			}

			// A folder is entered in place, and the position argument is not used for it.
			if(node instanceof BookmarkFolder) {

				currentFolder = (BookmarkFolder) node;

				if(mode == 2) {
					nodes = currentFolder.getChildren();
				}
				else {
					nodes = currentFolder.getChildren();
				}

				refresh();
			}
			else if(node instanceof SimpleItem) {

				// Opens the site's contents with a SubWeb built from the item's title and URL;
				// when no connection matches the siteId, nothing happens.
				SimpleItem siteItem = (SimpleItem) node;
				List<SiteConnection> sites = siteDb.getSites(siteItem.siteId);

				if(sites != null && sites.size() > 0) {

					SiteConnection site = sites.get(0);

					Bundle args = new Bundle();
					args.putInt("view_page_index", pageIndex);
					args.putInt("mode", mode);
					args.putParcelable("CopyToUri", copyToUri);
					args.putParcelable("Site", site);
					args.putParcelable("SPSite", new SubWeb(siteItem.title, siteItem.siteUrl));

					startFragment(this, SiteContentsFragment.class.getName(), args);
				}
			}
			else if(node instanceof ListBookmark) {

				// When the list is already cached it opens at once. Otherwise task 40 loads the
				// site's lists, and openListFromTask finishes the job.
				ListBookmark list = (ListBookmark) node;
				ListInfo spList = listInfos.get(list.listId);

				if(spList != null) {

					openList(list, spList);
				}
				else {

					List<SiteConnection> sites = siteDb.getSites(list.siteId);

					if(sites != null && sites.size() > 0) {

						SiteConnection site = sites.get(0);

						Bundle args = new Bundle();
						args.putInt("view_page_index", pageIndex);
						args.putInt("mode", mode);
						args.putParcelable("CopyToUri", copyToUri);
						args.putParcelable("Site", site);

						_CurrentTask = new SyncTask(40, this,
							new DataLoader(site, list.siteUrl, true, 2, list));
						_CurrentTask.execute();
					}
				}
			}
			else if(node instanceof FileItem) {

				// Chain for a file: task 40 (only when the list is not cached) caches the lists,
				// task 42 loads the list's content types, task 43 queries the item, and openItem
				// then shows it or downloads it.
				FileItem file = (FileItem) node;
				List<SiteConnection> sites = siteDb.getSites(file.siteId);

				if(sites != null && sites.size() > 0) {

					SiteConnection site = sites.get(0);

					if(listInfos.get(file.listId) != null) {

						_CurrentTask = new SyncTask(42, this,
							new ListLoadTask(site, file.siteUrl, file.listId, MyApp.useCache, file));
						_CurrentTask.execute();
					}
					else {

						Bundle args = new Bundle();
						args.putInt("view_page_index", pageIndex);
						args.putInt("mode", mode);
						args.putParcelable("CopyToUri", copyToUri);
						args.putParcelable("Site", site);

						_CurrentTask = new SyncTask(40, this,
							new DataLoader(site, file.siteUrl, true, 2, file));
						_CurrentTask.execute();
					}
				}
			}
			else if(node instanceof LinkItem) {

				// The link's label is used as the address, URL-encoded, and opened in WebFragment.
				LinkItem link = (LinkItem) node;
				Bundle args = new Bundle();
				args.putString("ows_EncodedAbsUrl", FileUtils.encodeUrl(link.label));
				startFragment(this, WebFragment.class.getName(), args);
			}
		}
	}

	/**
	 * Only the "edit_favourites" dialog reloads nodes from the folder, but every dismissal rebinds
	 * the list.
	 */
	@Override
	public void onFragmentDismissed(String tag) {

		Log.v("FavouritesFragment", "onContainerDialogClosed");

		if(StringUtils.equals(tag, "edit_favourites")) {

			refresh();
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Only modes 0 and 2 act on items; every other mode still returns true, which consumes the
	 * selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(mode == 0) {

			switch(item.getItemId()) {

				case R.id.add:
					showAddDialog();

					break;
				case R.id.new_folder:
					showNewFolderDialog();

					break;
				case R.id.refresh:
					refresh();

					break;
				case R.id.clear:
					// Asks for confirmation; the clear is carried out in onConfirmed with request
					// code 33.
					createDialog(33, new Bundle(), 33);

					break;
				case R.id.edit: {
					// The same tree in edit mode (3): a tap edits or deletes, the handle drags.
					Bundle args = new Bundle();
					args.putInt("view_page_index", pageIndex);
					args.putInt("mode", 3);
					args.putString("TreeType", getArguments().getString("TreeType"));
					startFragment(this, TreeFragment.class.getName(), args);

					break;
				}
				// Request 4 asks for confirmation before onConfirmed deletes the contents of the
				// local store directory.
				case R.id.delete_all_files:
					createDialog(4, new Bundle(), 4);

					break;
				default:
					return super.onOptionsItemSelected(item);
			}
		}
		else if(mode == 2) {

			switch(item.getItemId()) {

				// Item 0 attaches bookmarkToAdd and item 1 only cancels; both return to the
				// back-stack entry "start_favourite_fragment".
				case 0: {
					attachItem(bookmarkToAdd, nodeContainer);
					popBackStack("start_favourite_fragment");
					break;
				}
				case 1: {
					popBackStack("start_favourite_fragment");
					break;
				}
			}
		}

		return true;
	}

	/**
	 * In mode 0 the menu resource depends on listType. Mode 1 adds two items that are always shown
	 * in the action bar, with id 1 for copy and id 0 for cancel.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if(mode == 0) {

			if(listType == RootType.RECENT) {
				inflater.inflate(R.menu.recents_options_menu, menu);
			}
			else {
				inflater.inflate(R.menu.favourites_options_menu, menu);
			}
		}
		else if(mode == 1) {

			MenuItem pickItem = menu.add(0, 1, 0, R.string.copy_here);
			MenuItem cancelItem = menu.add(0, 0, 0, R.string.cancel);
			cancelItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			pickItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Context menu items carry the page index as their group, so returning false for another
		// group leaves the item for the fragment it belongs to.
		if (item.getGroupId() != pageIndex) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo menuInfo =
			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        long id = menuInfo.id;
		int index = menuInfo.position;
		BookmarkNode node = nodes.get(index);

		return super.onContextItemSelected(item);
	}

	/**
	 * A decline only logs; each confirm flow does nothing on cancel.
	 */
	@Override
	public void onDeclined(Bundle passthroughData, int requestCode) {

		Log.v("FavouritesFragment", "onNegButtonPressed");
	}

	/**
	 * The confirm dialogs deliver their action here, not through onDeclined.
	 */
	@Override
	public void onConfirmed(Bundle passthroughData, int requestCode) {

		// Request 3 is a confirmed delete; the position was stored by onChoiceSelected.
		if(requestCode == 3) {

			int nodeIndex = passthroughData.getInt("position");
			adapter.onItemChecked(nodeIndex);
		}
		else if(requestCode == 4) {

			// Only the files in the local store directory are deleted; the bookmark tree is simply
			// redrawn.
			FileUtils.deleteContents(MyApp.getLocalStoreDir());
			refresh();
		}
		else if(requestCode == 33) {

			// currentFolder is reset to the root read after the provider refreshes, so a clear
			// started from inside a subfolder returns the view to the top.
			bookmarkStore.refresh();
			currentFolder = bookmarkStore.getRoot();
			refresh();
		}
		else if(requestCode == 25) {

			// The folder name comes back under "password" because a password dialog serves as the
			// text prompt; an empty or missing name creates nothing.
			String newFolderTitle = passthroughData.getString("password");

			if(!StringUtils.isEmpty(newFolderTitle)) {

				attachItem(new BookmarkFolder(newFolderTitle), currentFolder);
				refresh();
			}
		}
		else if(requestCode == 31) {

			// Request 31 returns from the properties dialog. The position inside its passthrough
			// must still point at the same node in nodes, so the list must not have changed while
			// the dialog was open.
			String title = passthroughData.getString("title");
			String icon = passthroughData.getString("icon");
			int nodePosition = passthroughData.getBundle("passthrough").getInt("position");
			Log.v("FavouritesFragment", "node position = " + nodePosition);

			if(nodePosition >=0) {

				BookmarkNode node = nodes.get(nodePosition);
				boolean changed = false;

				// An empty title or icon leaves the old value in place, so clearing a field in the
				// dialog does not erase it.
				if(!StringUtils.isEmpty(title)) {
					Log.v("FavouritesFragment", String.format("title = %s", title));
					node.title = title;
					changed = true;
				}

				if(!StringUtils.isEmpty(icon)) {
					Log.v("FavouritesFragment", String.format("icon = %s", icon));
					node.icon = icon;
					changed = true;
				}

				// For list bookmarks the view id and field count are always written back, so such
				// nodes are always saved even when neither title nor icon changed; a missing count
				// becomes 0.
				if(node instanceof ListBookmark) {

					String viewId = passthroughData.getString("view_id");
					int numViewFields = passthroughData.getInt("view_field_count");

					Log.v("FavouritesFragment", String.format("Selected view = %s, viewFieldCount = %d", viewId, numViewFields));
					ListBookmark list = (ListBookmark)node;
					list.viewId = viewId;
					list.numViewFields = numViewFields;
					changed = true;
				}

				// Saves through the shared BookmarkStore instance, then rebinds all rows.
				if(changed) {
					BookmarkStore.getInstance().updateNode(node);
					adapter.notifyDataSetChanged();
				}
			}
		}
        else if(requestCode == 34) {

            // Request 34 carries the file picked in FileBrowser; a null file does nothing.
            // Otherwise a site list dialog opens in mode 5, with the file under "bookmark_file".
            File selectedFile = (File)passthroughData.getSerializable("file");

            if(selectedFile != null) {
                Log.v("FavouritesFragment", "file = " + selectedFile.getAbsolutePath());

                Bundle args = new Bundle();
                args.putInt("view_page_index", 99);
                args.putInt("mode", 5);

                Bundle passthrough = new Bundle();
                passthrough.putSerializable("bookmark_file", selectedFile);
                args.putBundle("passthrough", passthrough);

                ContainerDialogFragment frag = ContainerDialogFragment.newInstance(SiteListFragment.class.getName(), args, null);
                frag.setStyle(android.support.v4.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                frag.setTargetFragment(this, 0);
                frag.show(getFragmentManager(), "select_file_dialog");
            }
        }
	}

    @Override
    public void onResult(int requestCode, Bundle results) {

    }

    /**
     * Each dialog is tagged with its number as a string, and dismissFragment is called with that
     * same number before the dialog is shown. Numbers not handled here go to the base class. Any
     * exception, including IllegalStateException from show, is logged, and the method returns
     * null.
     */
    @Override
	public android.support.v4.app.DialogFragment createDialog(int which, Bundle passthroughData, int requestCode) {

		android.support.v4.app.DialogFragment frag;

		try {
			String fragTag = Integer.toString(which);
			dismissFragment(which);

			if(which == 3) {
				String title = getString(R.string.confirm_file_deletion);
				String message = getString(R.string.confirm_file_deletion);
				String posButton = getString(R.string.ok);
				String negButton = getString(R.string.cancel);
				frag = ConfirmDialogFragment.newInstance(title, message, negButton, posButton, passthroughData);
				frag.show(getFragmentManager(), fragTag);
				frag.setTargetFragment(this, requestCode);
				return frag;
			}
			else if(which == 31) {

				frag = FavouritesPropertiesDialogFragment.newInstance(passthroughData);
				frag.show(getFragmentManager(), fragTag);
				frag.setTargetFragment(this, requestCode);
				return frag;
			}
			else if(which == 4) {
				String title = getString(R.string.confirm_delete_all_files);
				String message = getString(R.string.delete_all_local_store);
				String posButton = getString(R.string.delete);
				String negButton = getString(R.string.cancel);
				frag = ConfirmDialogFragment.newInstance(title, message, negButton, posButton, passthroughData);
				frag.show(getFragmentManager(), fragTag);
				frag.setTargetFragment(this, requestCode);
				return frag;
			}
			else if(which == 33) {

				// The confirm text depends on whether favourites or recent items are being
				// cleared.
				String message = getResources().getString(R.string.clear_bookmarks);

				if(listType == RootType.RECENT) {
					message = getString(R.string.clear_recent);
				}

				String posButton = getString(R.string.ok);
				String negButton = getString(R.string.cancel);
				frag = ConfirmDialogFragment.newInstance("", message, negButton, posButton, passthroughData);
				frag.show(getFragmentManager(), fragTag);
				frag.setTargetFragment(this, requestCode);
				return frag;
			}
			else if(which == 25) {

				String title = getString(R.string.new_folder);
				String prompt = getString(R.string.create_folder_with_name);
				String okButton = getString(R.string.new_folder);
				String cancelButton = getString(R.string.cancel);
				frag = PasswordDialogFragment.newInstance(title, prompt, cancelButton, okButton,
					false, null, passthroughData);
				frag.show(getFragmentManager(), fragTag);
				frag.setTargetFragment(this, requestCode);
				return frag;
			}
			else if(which == 32) {

				// openNode puts no "title" in its bundle, so the choice dialog receives null for
				// it; the inner passthrough goes to the dialog unchanged.
				String title = passthroughData.getString("title");
				ArrayList<StringPairParcelable> choices = passthroughData.getParcelableArrayList("choices");
				Bundle passthrough = passthroughData.getBundle("passthrough");
				frag = ChoiceDialogFragment.newInstance(choices, title, passthrough);
				frag.setTargetFragment(this, requestCode);
				frag.show(getFragmentManager(), fragTag);
				return frag;
			}
            else if(which == 34) {

                frag = FileBrowser.newInstance(passthroughData);
                frag.show(getFragmentManager(), fragTag);
                frag.setTargetFragment(this, requestCode);
                return frag;
            }

			return super.createDialog(which, passthroughData, requestCode);
		}
		catch(IllegalStateException ise) {
			ise.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * When a storage permission is missing, it is requested with code 0, which
	 * onRequestPermissionsResult handles, and this call ends without downloading. With permission
	 * but unwritable storage, only a message is shown.
	 */
	private void downloadFile2(SiteConnection site, ListItem doc, String dirPath,
		boolean prompt, int callback) {

		Log.v("FavouritesFragment", "downloadFile(): dir = " + dirPath);
		ArrayList<String> permissions = new ArrayList<>();

		if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
			Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if(android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (permissions.size() > 0) {

			dismissFragment(1);
			requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
		}
		else if (!MyApp.storageWritable) {

			showMessageDialog("", getString(R.string.external_storage_unavailable));
		}
		else {
			// The target is dirPath joined with the item's serverUrl. When prompt is true and that
			// file exists, dialog 6 is shown instead of downloading again; otherwise task 44
			// downloads it and passes the callback number on to onFileReady.
			File file = new File(dirPath, doc.serverUrl);

			if ((prompt) && (file.exists())) {

				Bundle args = new Bundle();
				args.putParcelable("doc_list_item", doc);
				args.putString("dir", dirPath);
				args.putInt("post_task", callback);

				createDialog(6, args, 6);
			}
			else {
				FileDownloadTask task = new FileDownloadTask(site, doc.encodedAbsUrl,
					new File(dirPath, doc.serverUrl), doc, callback);
				_CurrentTask = new SyncTask(44, this, task);
				_CurrentTask.execute();
			}
		}
	}


	/**
	 * Task types 40, 42 and 45 show dialog 1, which later steps close with dismissFragment(1);
	 * type 41 shows fragment 200, and the remaining types show nothing here.
	 */
	@Override
	public void onTaskStarted(int taskType) {

		Bundle args = new Bundle();

		if((taskType == 40) || (taskType == 42) || (taskType == 45)) {

			createDialog(1, null, 0);
		}
		else if(taskType == 41) {

			args.putString("message", getString(R.string.connecting));
			createDialogFragment(null, 200);
		}
	}

	@Override
	public void onTaskFinished(int taskType, Runnable task, Boolean canceled) {

		Log.v("FavouritesFragment", "onTaskPostExecute() - tasktype = " + taskType);

		// Cleared first so any follow-up task started below can take its place; a canceled task
		// gets no follow-up handling at all.
		_CurrentTask = null;

		if(!canceled) {

			if (taskType == 46) {

				// The grid gets its adapter only now, after the icon download.
				recyclerView.setAdapter(adapter);
			}
			else if(taskType == 40) {

				// The DataLoader's tag is the node passed in openNode, and its type decides the
				// next step.
				dismissFragment(1);

				DataLoader dataLoader = (DataLoader)task;
				BookmarkNode node = (BookmarkNode)dataLoader.tag;

				if(node instanceof ListBookmark) {
					openListFromTask(dataLoader, (ListBookmark) node);
				}
				else if(node instanceof FileItem) {

					FileItem file = (FileItem)node;
					SearchResults infoResult = dataLoader.result;

					// Root-folder keys are used here, while openNode looks FileItems up by listId,
					// so both must refer to the same value.
					for (ListInfo currentList: infoResult.primaryItems) {
						// Every list the loader returned is cached under its rootFolder.
						listInfos.put(currentList.rootFolder, currentList);
					}

					SiteDatabase siteDb = SiteDatabase.getInstance();
					List<SiteConnection> sites = siteDb.getSites(file.siteId);

					if(sites != null && sites.size() > 0) {

						SiteConnection site = sites.get(0);
						// With the lists cached, the next step loads the list's content types as
						// task 42.
						_CurrentTask = new SyncTask(42,
							this, new ListLoadTask(site, file.siteUrl, file.listId,
							MyApp.useCache, file));
						_CurrentTask.execute();
					}
				}
			}
			else if(taskType == 42) {

				onViewLoaded((ListLoadTask)task);
			}
			else if(taskType == 43) {
				openItem((ListQueryTask)task);
			}
			else if (taskType == 44) {

				onFileReady((FileDownloadTask) task);
				dismissFragment(1);
			}
			else if(taskType == 45) {

				// The ItemsLoadTask target is the bundle built in onChoiceSelected, with the node
				// and its position, and it becomes the properties dialog's data.
				ItemsLoadTask boolTask = (ItemsLoadTask)task;
				Bundle args = (Bundle)boolTask.target;
				createDialog(31, args, 31);
				dismissFragment(1);
			}
			else if(taskType == 41) {

				// The site's major version is the text before the first dot, so "16.0.1234" stores
				// 16. An empty version stores 0, and a non-numeric first part throws
				// NumberFormatException. Only status 200 with no error continues to the site
				// contents; anything else shows a connection error.
				removeFragment(200);

				SiteInfoTask siteInfoTask = (SiteInfoTask)task;
				SiteConnection site = siteInfoTask.connection;
				SiteInfo siteInfo = siteInfoTask.siteInfo;

				if((siteInfo.statusCode == 200) && (siteInfo.error == null)) {

					int sharePointVersion = 0;

					if (!StringUtils.isEmpty(siteInfo.version)) {
						sharePointVersion = Integer.parseInt(StringUtils.split(siteInfo.version, '.')[0]);
					}

					SiteDatabase siteDb = SiteDatabase.getInstance();
					siteDb.setSharePointVersion(sharePointVersion, site.id);

					Bundle args = new Bundle();
					args.putInt("view_page_index", pageIndex);
					args.putInt("mode", mode);
					args.putParcelable("CopyToUri", copyToUri);
					args.putParcelable("Site", site);
					args.putParcelable("SPSite", new SubWeb(siteInfo.title, site.url));

					startFragment(this, SiteContentsFragment.class.getName(), args);
				}
				else {

					showConnectionError(siteInfoTask);
				}
			}
		}
	}

	/**
	 * Status 1 opens the list and status 2 shows an error, but only while the fragment is still
	 * attached; any other status does nothing.
	 */
	private void openListFromTask(DataLoader dataLoader, ListBookmark list) {

		int resultCode = dataLoader.status;

		if(resultCode == 1) {

			String siteUrl = list.siteUrl;
			String listGuid = list.listId;
			String folderUrl = list.encodedFolderUrl;
			String bookmarkViewId = list.viewId;
			String viewFieldCount = String.valueOf(list.numViewFields);

			ListInfo selectedList = null;
			Class fragmentClass = null;
			SearchResults result = dataLoader.result;

			for(ListInfo spList : result.primaryItems) {

				if(StringUtils.equals(spList.rootFolder, listGuid)) {
					selectedList = spList;
				}

				// Every list is cached, and the bookmark's list is the one whose rootFolder equals
				// its listId; if several match, the last one wins.
				listInfos.put(spList.rootFolder, spList);
			}

			SiteDatabase siteDb = SiteDatabase.getInstance();
			List<SiteConnection> sites = siteDb.getSites(list.siteId);

			if (selectedList != null && sites != null && sites.size() > 0) {

				SiteConnection site = sites.get(0);

				Bundle args = new Bundle();
				args.putInt("view_page_index", pageIndex);
				args.putInt("mode", mode);
				args.putParcelable("CopyToUri", copyToUri);
				args.putParcelable("Site", site);
				args.putString("SiteUrl", siteUrl);
				args.putParcelable("SPList", selectedList);
				args.putString("FolderUrl", folderUrl);

				args.putString("bookmark_view_id", bookmarkViewId);
				args.putString("bookmark_view_field_count", viewFieldCount);

				// A template id not matched below leaves fragmentClass null, and nothing is
				// opened.
				int calcListId = selectedList.templateId;

				// Pick the fragment from the list's template id
				if (calcListId == 101
					|| calcListId == 700
					|| calcListId == 850
					|| calcListId == 851
					|| calcListId == 119) {

					// This template-to-fragment mapping is the same as the one in openList; both
					// must change together, or a list would open differently depending on whether
					// it was cached.
					fragmentClass = DocLibFragment.class;
				}
				else if (calcListId == 109) {
					fragmentClass = DocLibFragment.class;
				}
				else if (calcListId == 104) {
					fragmentClass = DocumentFragment.class;
				}
				else if (calcListId == 105) {
					fragmentClass = DocumentFragment.class;
				}
				else if (calcListId == 106) {
					// Template 106 is the only one that adds a CalendarMode argument, set to 3.
					args.putInt("CalendarMode", 3);
					fragmentClass = CalendarFragment.class;
				}
				else if (calcListId == 108) {
					fragmentClass = DocumentFragment.class;
				}
				else if (calcListId == 1100) {
					fragmentClass = DocumentFragment.class;
				}
				else if((calcListId == 107)
					||(calcListId == 150)
					||(calcListId == 171)) {

					fragmentClass = DocumentFragment.class;
				}
				else if (calcListId == 100) {
					fragmentClass = DocumentFragment.class;
				}
				else if (calcListId == 120) {
					fragmentClass = DocumentFragment.class;
				}
				else if((calcListId == 301)
					||(calcListId == 302)
					||(calcListId == 303)) {

					fragmentClass = DocumentFragment.class;
				}
				else if (calcListId == 103) {
					fragmentClass = DocumentFragment.class;
				}

				if (fragmentClass != null) {
					startFragment(this, fragmentClass.getName(), args);
				}
			}
		}
		else if(resultCode == 2) {

			// The load can finish after the fragment is detached, and getString needs an attached
			// activity.
			if(getActivity() != null) {

				String title = getString(R.string.error_retrieving_site_contents_title);
				String message = getString(R.string.error_retrieving_site_contents);
				showMessageDialog(title, message);
			}
		}
	}

	/**
	 * Opens a list from the cache without a network load. An unmatched template id, a null
	 * ListInfo or no site connection all end without opening anything.
	 */
	private void openList(ListBookmark list, ListInfo spList) {

		String siteUrl = list.siteUrl;
		String listGuid = list.listId;
		String folderUrl = list.encodedFolderUrl;
		String bookmarkViewId = list.viewId;
		String viewFieldCount = String.valueOf(list.numViewFields);

		SiteDatabase siteDb = SiteDatabase.getInstance();
		List<SiteConnection> sites = siteDb.getSites(list.siteId);

		if (spList != null && sites != null && sites.size() > 0) {

			SiteConnection site = sites.get(0);
			Class fragmentClass = null;

			Bundle args = new Bundle();
			args.putInt("view_page_index", pageIndex);
			args.putInt("mode", mode);
			args.putParcelable("CopyToUri", copyToUri);
			args.putParcelable("Site", site);
			args.putString("SiteUrl", siteUrl);
			args.putParcelable("SPList", spList);
			args.putString("FolderUrl", folderUrl);

			args.putString("bookmark_view_id", bookmarkViewId);
			args.putString("bookmark_view_field_count", viewFieldCount);

			// For example, a list with template 106 opens CalendarFragment with CalendarMode 3,
			// and one with template 101 opens DocLibFragment.
			int calcListId = spList.templateId;

			// Pick the fragment from the list's template id
			if (calcListId == 101
				|| calcListId == 700
				|| calcListId == 850
				|| calcListId == 851
				|| calcListId == 119) {

				fragmentClass = DocLibFragment.class;
			}
			else if (calcListId == 109) {
				fragmentClass = DocLibFragment.class;
			}
			else if (calcListId == 104) {
				fragmentClass = DocumentFragment.class;
			}
			else if (calcListId == 105) {
				fragmentClass = DocumentFragment.class;
			}
			else if (calcListId == 106) {
				args.putInt("CalendarMode", 3);
				fragmentClass = CalendarFragment.class;
			}
			else if (calcListId == 108) {
				fragmentClass = DocumentFragment.class;
			}
			else if (calcListId == 1100) {
				fragmentClass = DocumentFragment.class;
			}
			else if((calcListId == 107)
				||(calcListId == 150)
				||(calcListId == 171)) {

				fragmentClass = DocumentFragment.class;
			}
			else if (calcListId == 100) {
				fragmentClass = DocumentFragment.class;
			}
			else if (calcListId == 120) {
				fragmentClass = DocumentFragment.class;
			}
			else if((calcListId == 301)
				||(calcListId == 302)
				||(calcListId == 303)) {

				fragmentClass = DocumentFragment.class;
			}
			else if (calcListId == 103) {
				fragmentClass = DocumentFragment.class;
			}

			if (fragmentClass != null) {
				startFragment(this, fragmentClass.getName(), args);
			}
		}
	}


	/**
	 * Handles the item returned by task 43. Items whose numeric id is 3 are opened as pages or
	 * downloaded, and every other item is shown inside the app.
	 */
	private void openItem(ListQueryTask task) {

		FileItem fileItem = (FileItem)task.tag;
		SiteDatabase db = SiteDatabase.getInstance();
		List<SiteConnection> sites = db.getSites(fileItem.siteId);

		if(sites != null && sites.size() > 0) {

			SiteConnection site = sites.get(0);
			ListItem doc = task.result;

			if (doc.getNumericId() == 3) {

				String fileContent = FileUtils.getFileExtension(doc.encodedAbsUrl);

				// The extension check ignores case, so both "Home.aspx" and "HOME.ASPX" open in
				// the web view. Any other file goes to the temporary directory without a prompt,
				// with callback 2 so onFileReady opens it in a viewer.
				if (StringUtils.equalsIgnoreCase(fileContent, "aspx")) {

					Bundle args = new Bundle();
					args.putParcelable("Site", site);
					args.putString("ows_EncodedAbsUrl", doc.encodedAbsUrl);
					dismissFragment(1);
					startFragment(this, WebFragment.class.getName(), args);
				}
				else {
					downloadFile2(site, doc, MyApp.getTempDir().getAbsolutePath(),
						false, 2);
				}
			}
			else {

				dismissFragment(1);
				openDocument(doc, fileItem);
			}
		}
	}

	/**
	 * The content types are cached under the list id before the item query starts, so openDocument
	 * can find them when the query returns.
	 */
	private void onViewLoaded(ListLoadTask task) {

		FileItem file = (FileItem)task.tag;
		SiteDatabase siteDb = SiteDatabase.getInstance();
		List<SiteConnection> sites = siteDb.getSites(file.siteId);

		if(sites != null && sites.size() > 0) {

			SiteConnection site = sites.get(0);

			String siteUrl = file.siteUrl;
			String listId = file.listId;
			String listTitle = task.title;
			ArrayList<ContentType> contentTypes = task.items;

            contentTypesByList.put(listId, contentTypes);

			_CurrentTask = new SyncTask(43, this,
				new ListQueryTask(site, siteUrl, listId, listTitle,
					contentTypes, false, file));
			_CurrentTask.execute();
		}
	}

	/**
	 * Status 1 means the file is ready, and task.listener holds the callback number given to
	 * downloadFile2: 2 opens the file in a viewer, 3 attaches it to an email and 4 shows a copy
	 * toast. Any other status shows a read error naming the file.
	 */
	private void onFileReady(FileDownloadTask task) {

		if (task.status == 1) {

			int callback = (Integer)task.listener;

			if (callback == 2) {

				if (getActivity() != null) {

					String docPath = task.url;
					String ext = FileUtils.getFileExtension(docPath);
					String mimeType = FileUtils.getMimeType(ext);

					if(mimeType != null) {

						Intent openInIntent = new Intent();
						openInIntent.setAction(Intent.ACTION_VIEW);
						openInIntent.setDataAndType(Uri.fromFile(task.file), mimeType);

						if(FileUtils.isIntentResolvable(getActivity(), openInIntent)) {
							// The parent fragment starts the viewer, so the result arrives there
							// with request code 5; this requires a parent fragment.
							getParentFragment().startActivityForResult(openInIntent, 5);
						}
						else {

							String title = getString(R.string.cannot_view_file_title);
							String message = getString(R.string.no_app_open_file) +
								"(ext = '" + ext + "', mimetype = " + mimeType + ")";
							showMessageDialog(title, message);
						}
					}
					else {

						String title = getString(R.string.cannot_view_file_title);
						String message = getString(R.string.no_app_open_file) +
							"(ext = '" + ext + "', mimetype = " + mimeType + ")";
						showMessageDialog(title, message);
					}
				}
			}
			else if(callback == 3) {

				if (getActivity() != null) {

					try {
						// For the email case the task's callback field holds the ListItem, and its
						// serverUrl becomes the attachment name.
						ListItem doc = (ListItem)task.callback;
						String name = doc.serverUrl;
						String body = getString(R.string.default_email_file_body);
						startActivity(FileUtils.createEmailIntent(task.file, name, body, null));
					}
					catch (ActivityNotFoundException e) {
						String title = getString(R.string.cannot_send_file_title);
						String message = getString(R.string.no_app_send_file);
						showMessageDialog(title, message);
					}
					catch (Exception e) {
						e.printStackTrace();
						String title = getString(R.string.generic_error_title);
						String message = getString(R.string.generic_error_msg);
						showMessageDialog(title, message);
					}
				}
			}
			else if(callback == 4) {

				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.copy_succeeded, Toast.LENGTH_LONG).show();
				}
			}
		}
		else {
			if (getActivity() != null) {
				String title = getString(R.string.doc_read_error);
				String message = String.format(getString(R.string.error_retrieving_doc), FileUtils.getFileName(task.url));
				showMessageDialog(title, message);
			}
		}
	}

    /**
     * Needs the list's ListInfo in listInfos. When isBooleanTrue() holds, the item opens as a
     * folder in DocumentFragment; otherwise it opens as a read-only properties view, and only when
     * content types are cached for the list.
     */
    private void openDocument(ListItem item, FileItem fileItem) {

        ListInfo spList = listInfos.get(fileItem.listId);
        SiteDatabase siteDb = SiteDatabase.getInstance();
        List<SiteConnection> sites = siteDb.getSites(fileItem.siteId);

        if ((spList != null) && (sites != null) && (sites.size() > 0)) {

            SiteConnection site = sites.get(0);

            if (item.isBooleanTrue()) {

                Bundle args = new Bundle();
                args.putInt("view_page_index", pageIndex);
                args.putInt("mode", mode);
                args.putParcelable("CopyToUri", copyToUri);
                args.putParcelable("Site", site);
                args.putString("SiteUrl", fileItem.siteUrl);
                args.putParcelable("SPList", spList);
                args.putString("FolderUrl", item.encodedAbsUrl);

                // For template 108 the item is passed on with its thread index and subject as the
                // parent of the listing.
                if (spList.templateId == 108) {

                    args.putParcelable("discussion_topic_listitem", item);
                    Bundle params = new Bundle();
                    params.putString("ParentThreadIndex", item.threadIndex);
                    params.putString("ParentSubject", item.title);
                    args.putBundle("Params", params);
                }

                startFragment(this, DocumentFragment.class.getName(), args);
            }
            else {

                Bundle args = new Bundle();
                args.putParcelable("Site", site);
                args.putInt("view_page_index", pageIndex);
                args.putInt("mode", mode);
                args.putString("SiteUrl", fileItem.siteUrl);
                args.putParcelable("SPList", spList);
                args.putString("FolderUrl", item.encodedAbsUrl);
                args.putString("ContentTypeID", item.contentTypeId);
                // A new ListItem built from the item is passed, rather than the item itself.
                args.putParcelable("ListItem", new ListItem(item));

                ArrayList<ContentType> contentTypes = contentTypesByList.get(fileItem.listId);
                if(contentTypes != null) {
                    args.putParcelableArrayList("ContentTypes", DocumentUtils.getVisibleFields(contentTypes));
                    args.putBoolean("Readonly", true);
                    startFragment(this, PropertiesFragment.class.getName(), args);
                }
            }
        }
    }

	/**
	 * Appends the picked nodes to the current folder; null or empty input is ignored. The
	 * parameter hides the nodes field, which refresh then reassigns.
	 */
	@Override
	public void onSelectionConfirmed(List<BookmarkNode> nodes) {

		if(currentFolder != null && nodes != null && nodes.size() > 0) {

			currentFolder.appendChildren(nodes);
			refresh();
		}
	}

	@Override
	public void onItemUpdated(ListItem item) {

	}

    @Override
    public void onItemDeleted(ListItem item) {}

    /**
     * The adapter holds this fragment as its drag listener, so handle touches in mode 3 arrive
     * here.
     */
    @Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

		Log.v("FavouritesFragment", "onStartDrag()");
		itemTouchHelper.startDrag(viewHolder);
	}

    @Override
	public void onChoiceSelected(StringPairParcelable item, Bundle passthrough, int requestCode) {

		Log.v("FavouritesFragment", "onSingleChoiceSelected()");

		if(requestCode == 32) {

			// The keys come from openNode's choices, "0" and "1"; any other numeric key does
			// nothing, and a non-numeric key would throw.
			int index = Integer.valueOf(item.key);
			BookmarkNode node = passthrough.getParcelable("node_bookmark");
			int nodePosition = passthrough.getInt("position");

			if (index == 0) {

				Log.v("FavouritesFragment", String.format("title = %s, icon = %s ", node.title, node.icon));

				// Editing a list bookmark first loads the list with task 45, and the properties
				// dialog opens when that task finishes. Other nodes open the properties dialog
				// directly with the same bundle layout.
				if (node instanceof ListBookmark) {

					ListBookmark nodeBookmark = (ListBookmark) node;
					Log.v("FavouritesFragment", String.format("viewId = %s", nodeBookmark.viewId));

					SiteDatabase siteDb = SiteDatabase.getInstance();
					List<SiteConnection> sites = siteDb.getSites(nodeBookmark.siteId);

					if (sites != null && sites.size() > 0) {
						SiteConnection site = sites.get(0);

						Bundle bundle = new Bundle();
						Bundle args = new Bundle();
						args.putInt("position", nodePosition);
						bundle.putParcelable("passthrough", args);
						bundle.putParcelable("node_bookmark", node);

						_CurrentTask = new SyncTask(45, this,
							new ItemsLoadTask(site, nodeBookmark.siteUrl, nodeBookmark.listId, false, bundle));
						_CurrentTask.execute();
					}
				} else {

					Bundle args = new Bundle();
					Bundle node_passthrough = new Bundle();
					node_passthrough.putInt("position", nodePosition);
					args.putParcelable("passthrough", node_passthrough);
					args.putParcelable("node_bookmark", node);
					createDialog(31, args, 31);
				}
			}
			else if (index == 1) {

				// Deleting asks for confirmation with request 3; onConfirmed then removes the node
				// at this position.
				Bundle args = new Bundle();
				args.putInt("position", nodePosition);
				createDialog(3, args, 3);
			}
		}
	}

	@Override
	public void onLoginComplete(SiteConnection connection, Map<String,String> cookies, Parcelable result) {

		Log.v("FavouritesFragment", "onLogin()");

		// result is the node that openNode put under "passthrough" before starting the web login.
		BookmarkNode nodeBookmark = (BookmarkNode)result;
		Log.v("FavouritesFragment", "nodeBookmark = " + nodeBookmark);

		for(Map.Entry<String,String> entry : cookies.entrySet()) {

			String cookieName = entry.getKey();
			String cookieValue = entry.getValue();

			// Only the "FedAuth" and "rtFa" cookies are copied to the connection; any others are
			// ignored.
			if(StringUtils.equals(cookieName, "FedAuth")) {

				Log.v("FavouritesFragment", "Setting site._FedAuthCookie");
				connection.fedAuthCookie = cookieValue;
			}
			else if(StringUtils.equals(cookieName, "rtFa")) {

				Log.v("FavouritesFragment", "Setting site._rtFaCookie");
				connection.rtFaCookie = cookieValue;
			}
		}

		// The signed-in session is kept and makes the site the active one, so openNode opens it.
		MyApp.createClient(connection, true);
		// The position argument matters only in mode 3, and the web login is started only outside
		// mode 3.
		openNode(nodeBookmark, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if(requestCode == 0) {

			// An empty grantResults array leaves success true, so it shows the granted toast. Any
			// denied permission instead runs ShowPermissionMessageRunnable 100 ms later.
			boolean success = true;

			for(int grantResult : grantResults) {

				if(grantResult != PackageManager.PERMISSION_GRANTED) {
					success = false;
					break;
				}
			}

			if(success) {
				Toast.makeText(MyApp.getAppContext(), getString(R.string.external_storage_permissions_granted), Toast.LENGTH_SHORT).show();
			}
			else {
				(new Handler()).postDelayed(new ShowPermissionMessageRunnable(this), 100);
			}
		}
	}
}
