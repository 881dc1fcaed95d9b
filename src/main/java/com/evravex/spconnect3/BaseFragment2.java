package com.evravex.spconnect3;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evravex.spconnect3.bookmarks.BookmarkFolder;
import com.evravex.spconnect3.bookmarks.BookmarkNode;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the app's screens. A screen lives in a container fragment (a FragmentHost) on one page
 * of the main pager, or in a dialog; it opens other screens through that container, shows its
 * dialogs under their numeric id as tag, and sets the action bar when it is shown.
 */
public class BaseFragment2 extends AppCompatDialogFragment implements FragmentHost {

    // the pager page this screen is on; context menu items carry it as their group id, so a page
    // ignores menu clicks meant for another page
    public int pageIndex;

    // the favourites folder that new bookmarks from this screen go into
    public BookmarkFolder nodeContainer;

    // the dialog last shown under each id: its tag finds it only once its show transaction has run
    private final SparseArray<DialogFragment> shownDialogs = new SparseArray<DialogFragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // When the argument is missing, the field keeps its current value.
            pageIndex = args.getInt("view_page_index", pageIndex);
            // This is null when the argument is absent.
            nodeContainer = args.getParcelable("node_container");
        }
        // This runs even without arguments, so overrides must allow a null bundle.
        onInitialize(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onContentCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the screen on the page being shown sets the action bar; screens in a dialog have
        // their own toolbar.
        Fragment container = getParentFragment();
        boolean inDialog = getShowsDialog()
                || (container instanceof DialogFragment && ((DialogFragment) container).getShowsDialog());
        // A screen with no parent counts as shown. In the pager, the container's user visible hint
        // tells which page is current.
        if (!inDialog && (container == null || container.getUserVisibleHint()))
            setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Subclasses override onMenuItemSelected instead.
        return onMenuItemSelected(item);
    }

    /**
     * Called from onCreate with the arguments.
     */
    public void onInitialize(Bundle extras) {
    }

    /**
     * Called once the activity and this screen's views exist (onActivityCreated).
     */
    public void onContentCreated(Bundle savedInstanceState) {
    }

    /**
     * Options menu clicks; the base handles none.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        // The default returns false, so the activity and other fragments may still handle the
        // item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for screens whose data changed outside them; the base does nothing.
     */
    public void onDataChanged() {
    }

    public FragmentActivity getSupportActivity() {
        return getActivity();
    }

    public FragmentManager fragmentManager() {
        return getFragmentManager();
    }

    public String getResourceString(int resId) {
        return getString(resId);
    }

    //region Action bar

    public String getTitle() {
        return "";
    }

    public String getSubtitle() {
        return "";
    }

    /**
     * Shows this screen's title and subtitle, and the up arrow when the container has something
     * to go back to; hideActionBarControls then lets a screen put up its own controls.
     */
    public void setupActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setDisplayShowTitleEnabled(true);
                ab.setTitle(getTitle());
                ab.setSubtitle(getSubtitle());
                FragmentManager fm = getFragmentManager();
                // One entry means only the first screen is on the stack, so the up arrow needs
                // more than one.
                ab.setDisplayHomeAsUpEnabled(fm != null && fm.getBackStackEntryCount() > 1);
            }
        }
        // This runs even without an action bar, so controls left by another screen are hidden.
        hideActionBarControls();
    }

    /**
     * Hides the controls a screen may have put into the activity's toolbar (the calendar's view
     * spinner, its previous and next buttons and title); a screen that uses them overrides this to
     * show and set them up.
     */
    public void hideActionBarControls() {
        if (getActivity() != null) {
            View spinner = getActivity().findViewById(R.id.spin_calendar_view);
            if (spinner != null)
                spinner.setVisibility(View.GONE);
            View nav = getActivity().findViewById(R.id.calendar_nav);
            if (nav != null)
                nav.setVisibility(View.GONE);
        }
    }

    //endregion

    //region Navigation through the container

    /**
     * Shows the named screen in this screen's container; target gets its results.
     */
    public void startFragment(Fragment target, String className, Bundle args) {
        showFragment(target, className, args, null);
    }

    /**
     * Like startFragment, with a back stack name that popBackStack can return to.
     */
    public void openFragment(Fragment target, String className, Bundle args, String backStackName) {
        showFragment(target, className, args, backStackName);
    }

    @Override
    public void showFragment(Fragment target, String className, Bundle extras, String tag) {
        ((FragmentHost) getParentFragment()).showFragment(target, className, extras, tag);
    }

    @Override
    public void popBackStack(String name) {
        ((FragmentHost) getParentFragment()).popBackStack(name);
    }

    /**
     * Leaves this screen: the container shows the one before it.
     */
    public void goBack() {
        FragmentManager fm = getFragmentManager();
        // The pop runs later, so this screen is still present when goBack returns.
        if (fm != null)
            fm.popBackStack();
    }

    //endregion

    //region Dialogs

    /**
     * Shows dialog id with tag id and this screen as its target (requestCode); the base knows 1,
     * the progress dialog (args may carry "message"), 5, a message ("title", "message"), and 37,
     * the subscribe prompt of the sync screens.
     * A dialog already showing under the same id is dismissed first.
     */
    public DialogFragment createDialog(int id, Bundle args, int requestCode) {
        DialogFragment dialog = null;
        // Any dialog under this id is dismissed first, so one id never shows two dialogs.
        dismissFragment(id);
        if (id == 1) {
            dialog = ProgressDialogFragment.newInstance(args);
        } else if (id == 5) {
            // args must not be null for id 5.
            dialog = MessageDialogFragment.newInstance(args.getString("title"), args.getString("message"));
        } else if (id == 37) {
            // the sync screens' subscribe prompt: Subscribe answers onConfirmed, Cancel onDeclined
            dialog = ConfirmDialogFragment.newInstance(getString(R.string.subscription_required), getString(R.string.subscription_required_body),
                    getString(R.string.cancel), getString(R.string.subscribe), args);
        }
        // Unknown ids show nothing and return null.
        if (dialog != null)
            show(dialog, id, requestCode);
        return dialog;
    }

    /**
     * Shows a progress dialog under the given id; its cancel button reports to this screen with
     * that id as request code.
     */
    public DialogFragment createDialogFragment(Bundle args, int id) {
        dismissFragment(id);
        DialogFragment dialog = ProgressDialogFragment.newInstance(args);
        // The id is also the request code, so the screen can tell which progress dialog was
        // cancelled.
        show(dialog, id, id);
        return dialog;
    }

    public void removeFragment(int id) {
        dismissFragment(id);
    }

    /**
     * Dismisses the dialog shown under this id, if any.
     */
    public void dismissFragment(int id) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment dialog = fm.findFragmentByTag(Integer.toString(id));
            if (dialog instanceof DialogFragment)
                ((DialogFragment) dialog).dismissAllowingStateLoss();
            // A dialog shown moments ago is not found by tag yet, so the remembered one is
            // dismissed too. Its fragment manager is null once it is gone.
            DialogFragment shown = shownDialogs.get(id);
            if (shown != null && shown.getFragmentManager() != null)
                shown.dismissAllowingStateLoss();
            // The slot is cleared even when nothing was showing.
            shownDialogs.remove(id);
        }
    }

    private void show(DialogFragment dialog, int id, int requestCode) {
        try {
            dialog.setTargetFragment(this, requestCode);
            // The tag is the id as text, for example 37 becomes "37", the same text
            // dismissFragment looks up.
            dialog.show(getFragmentManager(), Integer.toString(id));
            // The dialog is remembered only when show did not throw.
            shownDialogs.put(id, dialog);
        } catch (IllegalStateException ex) {
            // the activity has already saved its state
            ex.printStackTrace();
        }
    }

    public void showMessageDialog(String title, String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        // Request code 0: message dialogs report nothing back that is told apart.
        createDialog(5, args, 0);
    }

    /**
     * Tells why a site could not be reached: not authorised (401), the error met, or the HTTP
     * status.
     */
    public void showConnectionError(SiteInfoTask task) {
        SiteInfo info = task.siteInfo;
        // A 401 status wins over any error that was also recorded.
        if (info != null && info.statusCode == 401) {
            showMessageDialog(getString(R.string.unauthorized_error_title), getString(R.string.unauthorized_error_body));
        } else if (info != null && info.error != null && info.error.getMessage() != null) {
            showMessageDialog(getString(R.string.generic_error_title), info.error.getMessage());
        } else {
            // A status of 0 or less adds nothing; 500 gives " (HTTP 500)".
            String status = info != null && info.statusCode > 0 ? " (HTTP " + info.statusCode + ")" : "";
            showMessageDialog(getString(R.string.generic_error_title), getString(R.string.generic_error_msg) + status);
        }
    }

    /**
     * Shows progress dialog 1 while work is going on.
     */
    public void setProgressVisible(boolean visible) {
        // Null args give a progress dialog without a message.
        if (visible)
            createDialog(1, null, 0);
        else
            dismissFragment(1);
    }

    //endregion

    /**
     * Rows of the list get this screen's context menu.
     */
    public void setupListView(ListView listView) {
        registerForContextMenu(listView);
    }

    /**
     * Adds a bookmark (or a new folder) at the end of a favourites folder.
     */
    public void attachItem(BookmarkNode node, BookmarkFolder folder) {
        folder.appendChild(node);
    }

    /**
     * Fades a list thumbnail in the first time its image is shown.
     */
    public static class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * The set is shared by all lists for the life of the process and only grows.
         */
        static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null && view instanceof ImageView) {
                // add returns false for an uri already seen, so a recycled row shows the image
                // without fading.
                if (displayedImages.add(imageUri))
                    FadeInBitmapDisplayer.animate(view, 500);
            }
        }
    }
}
