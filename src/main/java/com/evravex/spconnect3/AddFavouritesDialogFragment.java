/*
 * Hosts a stack of child fragments inside a dialog and returns the bookmarks the user picks to the
 * fragment that opened it. newInstance stores the first child's class name and arguments, onCreate
 * starts that child on a fresh creation, and showFragment pushes later children onto the child
 * back stack. The toolbar's back arrow pops that stack or dismisses the dialog. deliverSelection
 * asks the visible child, as a BookmarkProvider, for its selection and hands it to the target
 * fragment, cast to BookmarkSelectionListener in onActivityCreated, through a delayed
 * ListResultDelivery after the dialog closes.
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

import com.evravex.spconnect3.bookmarks.BookmarkNode;

import java.util.Iterator;
import java.util.List;

public class AddFavouritesDialogFragment extends BaseFragment {
    public static String TAG = "AddFavouritesDialogFragment";

    private View rootView;
    private String initFragmentClassName;
    private Bundle initFragmentArgs;

    BookmarkSelectionListener listener;

    /**
     * Reads the selection from whichever child fills the container, and that child must implement
     * BookmarkProvider. After logging each node it dismisses the dialog and posts delivery 100 ms
     * later, so the listener gets the list only once the dialog is gone. The same list object is
     * handed over, not a copy.
     */
    final void deliverSelection() {
        Fragment childFragment = this.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (childFragment != null) {
            Log.e("fragment=", childFragment.getClass().getSimpleName());
        }
        List bookmarks = ((AddFavouritesDialogFragment.BookmarkProvider) childFragment).getSelectedBookmarks();
        Iterator iterator = bookmarks.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                dismiss();
                new Handler().postDelayed(new ListResultDelivery(this, bookmarks), 100L);
                return;
            }
            Object node = (BookmarkNode) iterator.next();
            Log.v(TAG, "nodeBookmark = " + node);
        }
    }

    /**
     * Implemented by the target fragment to receive the confirmed bookmarks.
     */
    public static abstract interface BookmarkSelectionListener {
        public abstract void onSelectionConfirmed(List<BookmarkNode> itemList);
    }

    /**
     * Implemented by each child fragment whose selection deliverSelection can read.
     */
    public static abstract interface BookmarkProvider {
        public abstract List<BookmarkNode> getSelectedBookmarks();
    }

    public AddFavouritesDialogFragment() {
        super();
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
        Log.v(TAG, "onResume() - id = " + this.getId() + ", tag = " + this.getTag());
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, String.format("onCreate(%s)", getTag()));

        // On recreation the child fragment manager restores the children itself, so the first
        // child is started only on a fresh creation. getArguments must be the bundle built by
        // newInstance.
        if (savedInstanceState == null) {
            Bundle localBundle = getArguments();
            this.initFragmentClassName = localBundle.getString("init_fragment_class_name");
            this.initFragmentArgs = localBundle.getBundle("init_fragment_args");
            startFragment((Fragment) null, this.initFragmentClassName,
                    this.initFragmentArgs);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, String.format("onActivityCreated(%s)", this.getTag()));
        // The target fragment set by the caller must implement BookmarkSelectionListener or this
        // cast fails. A null target leaves listener null, and delivery is then skipped.
        this.listener = (AddFavouritesDialogFragment.BookmarkSelectionListener) getTargetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, String.format("onCreateView(%s)", getTag()));
        this.rootView = inflater.inflate(R.layout.fragment_container_dialog_fragment,
                container, false);
        Toolbar toolbar = (Toolbar) this.rootView.findViewById(R.id.my_toolbar);
        toolbar.setOnMenuItemClickListener(new MenuItemClickHandler(this));
        toolbar.inflateMenu(R.menu.add_favourites_fragment_options_menu);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Navigation clicks step back through the child stack and close the dialog at the first
        // child.
        toolbar.setNavigationOnClickListener(new BackButtonListener(this));
        return this.rootView;
    }

    @Override
    public void popBackStack(String fragmentTag) {
        FragmentManager childFm = this.getChildFragmentManager();
        Log.v(TAG, "fragmentTag = " + fragmentTag);
        // The inclusive pop removes the entry named fragmentTag and every entry above it.
        childFm.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The first child has no source fragment and a null back stack name, yet it is still added to
     * the back stack. So a count of one means only this child is showing.
     */
    public void startFragment(Fragment parentFragment, String fragmentClassName, Bundle fragmentArgs) {
        this.showFragment(parentFragment, fragmentClassName, fragmentArgs, null);
    }

    @Override
    public void showFragment(Fragment sourceFragment, String targetFragmentClassName, Bundle targetFragmentArgs, String backStackTag) {
        // Creates the child by class name. When sourceFragment is given, it becomes the child's
        // target so the child can send results back.
        Fragment targetFragmentObj = Fragment.instantiate(this.getActivity(), targetFragmentClassName,
                targetFragmentArgs);
        if (sourceFragment != null) {
            targetFragmentObj.setTargetFragment(sourceFragment, 0);
        }
        FragmentTransaction fragTrans = this.getChildFragmentManager().beginTransaction();
        fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragTrans.addToBackStack(backStackTag);
        fragTrans.replace(R.id.fragment_container, targetFragmentObj, null);
        fragTrans.commit();
        // Running the transaction now puts the new child in the container before this returns, so
        // findFragmentById sees it straight away.
        this.getChildFragmentManager().executePendingTransactions();
    }

    /**
     * The keys written here are the ones onCreate reads.
     */
    public static AddFavouritesDialogFragment newInstance(String fragmentClassName, Bundle fragmentArgs) {
        AddFavouritesDialogFragment productDetailsFragment = new AddFavouritesDialogFragment();
        Bundle initArgs = new Bundle();
        initArgs.putString("init_fragment_class_name", fragmentClassName);
        initArgs.putBundle("init_fragment_args", fragmentArgs);
        initArgs.putString("title", "Fragment Container");
        productDetailsFragment.setArguments(initArgs);
        return productDetailsFragment;
    }
}
