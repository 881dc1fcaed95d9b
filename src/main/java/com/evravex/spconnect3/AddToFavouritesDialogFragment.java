/*
 * Hosts a picker in which the user chooses a bookmark folder for a given bookmark node.
 * newInstance packs the node and a Favourites tree type into the arguments. On first creation,
 * onCreate places a TreeFragment in the child container, and showFragment replaces it with deeper
 * children, each as a back-stack entry. onCreateView wires the toolbar menu and back arrow.
 * submitBookmark asks the visible child for its folder, dismisses, and shortly afterwards calls
 * the target fragment with the node and the folder; onActivityCreated has already cast that target
 * to OnBookmarkAddedListener.
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evravex.spconnect3.bookmarks.BookmarkFolder;
import com.evravex.spconnect3.bookmarks.BookmarkNode;

public class AddToFavouritesDialogFragment 
	extends BaseFragment {
	private View containerView;
	public static String TAG = "AddFavouritesDialogFragment";
	/**
	 * Node being filed, read from the arguments in onCreate; DelayedCallbackRunnable later passes
	 * it to the listener.
	 */
	BookmarkNode bookmarkToAdd;
	/**
	 * Set in onActivityCreated from the target fragment; left null when no target was set, in
	 * which case no callback is made.
	 */
	OnBookmarkAddedListener listener;
	
	
	/**
	 * Reads the chosen folder from whichever child is currently shown in fragment_container.
	 */
	final void submitBookmark () {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment != null) {
			Log.e("fragment=", fragment.getClass().getSimpleName());
		}
		// The shown child must implement BookmarkProvider, or this cast throws ClassCastException.
		BookmarkProvider provider = (BookmarkProvider)fragment;
		BookmarkFolder nodeContainerBookmark = provider.getBookmark();
		Log.v(TAG, "nodeContainerBookmark = " + nodeContainerBookmark);
		dismiss();
		// Notify the listener shortly after the dialog has been dismissed.
		new Handler().postDelayed(
			new DelayedCallbackRunnable(this, nodeContainerBookmark), 100);
	}
	
	/**
	 * Callers use this factory so the node travels in the arguments Bundle and is available again
	 * after the fragment is re-created.
	 */
	public static AddToFavouritesDialogFragment newInstance(BookmarkNode bookmarkToAdd) {
		AddToFavouritesDialogFragment instance = new AddToFavouritesDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable("node_bookmark_to_add", bookmarkToAdd);
		// TreeType is forwarded unchanged to the first TreeFragment child in onCreate.
		arguments.putString("TreeType", "Favourites");
		instance.setArguments(arguments);
		return instance;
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
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume() - id = " + getId() + ", tag = " + getTag());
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
	public void onAttach(Activity activity) {
			super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, String.format("onActivityCreated(%s)", getTag()));							
		// A target fragment that does not implement OnBookmarkAddedListener fails here with
		// ClassCastException.
		listener = (OnBookmarkAddedListener)getTargetFragment();
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, String.format("onCreate(%s)", getTag()));			
		// The node is re-read from the arguments on every creation, including after a restore.
		bookmarkToAdd = (BookmarkNode)getArguments().getParcelable("node_bookmark_to_add");
		// After a restore the child fragment manager brings back its own children, so adding the
		// first TreeFragment again is limited to a fresh start.
		if (savedInstanceState == null) {
			Bundle arguments = getArguments();
			String treeType = arguments.getString("TreeType");
			Bundle arguments2 = new Bundle();
			arguments2.putInt("view_page_index", 99);
			arguments2.putInt("mode", 2);
			arguments2.putString("TreeType", treeType);								
			// With a null tag this first child still becomes an unnamed back-stack entry, which is
			// why BackButtonClickListener dismisses when the count is 1.
			addChild(null, TreeFragment.class.getName(), arguments2);
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, String.format("onCreateView(%s)", getTag()));							
		containerView = inflater.inflate(R.layout.fragment_container_dialog_fragment, container, false);
		
		final Toolbar toolbar = (Toolbar) containerView.findViewById(R.id.my_toolbar);
		toolbar.setOnMenuItemClickListener(
			new FavouritesMenuClickListener(this));
	    toolbar.inflateMenu(R.menu.add_to_favourites_fragment_options_menu);
	    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);    
	    toolbar.setNavigationOnClickListener(new BackButtonClickListener(this));

		return containerView;
	}
	
	/**
	 * POP_BACK_STACK_INCLUSIVE removes the entry with this name and every entry above it.
	 */
	@Override
	public void popBackStack (String fragmentName) {
		FragmentManager fm = getChildFragmentManager();
		Log.v(TAG, "fragmentTag = " + fragmentName);
		fm.popBackStack(
			fragmentName, 
			FragmentManager.POP_BACK_STACK_INCLUSIVE);		
	}
	
	public void addChild (
			Fragment childFragment, String childClassName, Bundle arguments) {
		showFragment(childFragment, childClassName, arguments, null);
	}
	
	/**
	 * Creates the child by class name and optionally targets it at the calling child so it can
	 * report back. It then replaces the container content in one transaction recorded on the back
	 * stack under backStackTag.
	 */
	@Override
	public void showFragment (
			Fragment childFragment, String childClassName, Bundle arguments, String backStackTag) {
		Log.v(TAG, "addChild()");
		Fragment f = Fragment.instantiate(
			getActivity(), childClassName, arguments);
		if (childFragment != null) {
			f.setTargetFragment(childFragment, 0);
		}
		FragmentTransaction xt = getChildFragmentManager().beginTransaction();
		xt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		xt.addToBackStack(backStackTag);
		xt.replace(R.id.fragment_container, f, null);
		xt.commit();					
		// Running the transaction at once lets findFragmentById in submitBookmark see the new
		// child immediately.
		getChildFragmentManager().executePendingTransactions();		
	}

	/**
	 * Implemented by the target fragment; it receives the node being added and the folder chosen
	 * for it.
	 */
	public interface OnBookmarkAddedListener {
		void onBookmarkAdded(BookmarkNode bookmark, BookmarkFolder folder);
	}

	/**
	 * Implemented by child fragments that can name the folder currently selected.
	 */
	public interface BookmarkProvider {
		BookmarkFolder getBookmark();
	}
}
