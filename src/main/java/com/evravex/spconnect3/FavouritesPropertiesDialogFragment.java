/*
 * Builds the bookmark edit dialog from the node_bookmark and passthrough arguments. The site URL
 * is shown only for site bookmarks, and the view and field-count spinners only for list bookmarks.
 * Each spinner, the icon button and the Save and Cancel buttons get a listener built with this
 * fragment. onResult applies a chosen icon URL only when a file with that name already sits in the
 * app's icons folder.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evravex.spconnect3.bookmarks.BookmarkNode;
import com.evravex.spconnect3.bookmarks.ListBookmark;
import com.evravex.spconnect3.bookmarks.SiteBookmark;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for editing a bookmark's title and icon. For a list bookmark it also edits the
 * chosen view and the number of fields shown. It receives the icon choice back through onResult.
 */
public class FavouritesPropertiesDialogFragment extends BaseDialogFragment implements XmlCallback {

    /**
     * Copied from the target request code in onActivityCreated.
     */
    public int requestCode;

    /**
     * The target fragment, cast in onActivityCreated; it stays null with no target, and the cast
     * throws if the target does not implement ConfirmCallback.
     */
    public ConfirmDialogFragment.ConfirmCallback callback = null;

    /**
     * Kept so onResult can find the icon button later; onResult relies on onCreateDialog having
     * run first.
     */
    private View dialogView;

    /**
     * Read from the node_bookmark argument; onResult changes its icon in place.
     */
    public BookmarkNode bookmark;

    public ViewInfo selectedView;

    public int flags;

    /**
     * Set by onResult only when the chosen icon's file is found locally; null until then.
     */
    String iconUrl;

    /**
     * A copy of args is stored under the key args inside args itself, so the arguments hold both
     * the original keys and a nested snapshot of them.
     */
    public static FavouritesPropertiesDialogFragment newInstance(Bundle args) {

        FavouritesPropertiesDialogFragment fragment = new FavouritesPropertiesDialogFragment();

        args.putBundle("args", new Bundle(args));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An empty public constructor lets the framework recreate the fragment after it is destroyed.
     */
    public FavouritesPropertiesDialogFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.v("FavouritesPropertiesDialogFragment", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        this.callback = (ConfirmDialogFragment.ConfirmCallback) getTargetFragment();
        requestCode = getTargetRequestCode();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.v("FavouritesPropertiesDialogFragment", "onCreateDialog");

        String okString = getString(R.string.save);
        String cancelString = getString(R.string.cancel);

        // node_bookmark must be present; without it, bookmark is null and reading its title
        // throws.
        bookmark = getArguments().getParcelable("node_bookmark");

        String title = bookmark.title;

        // Handed unchanged to the Save and Cancel listeners; null if the key is absent.
        Bundle passthrough = getArguments().getBundle("passthrough");

        dialogView =	 getActivity().getLayoutInflater().inflate(R.layout.favourites_properties, null);

        EditText titleText = (EditText) dialogView.findViewById(R.id.txtTitle);
        titleText.setText(title);

        TextView lblSite = (TextView) dialogView.findViewById(R.id.lblSite);
        TextView lblSiteTitle = (TextView) dialogView.findViewById(R.id.lblSiteUrl);

        TextView lblView = (TextView) dialogView.findViewById(R.id.lblView);
        Spinner spnView = (Spinner) dialogView.findViewById(R.id.spnView);

        TextView lblViewFieldCount = (TextView) dialogView.findViewById(R.id.lblViewFieldCount);
        Spinner spnViewFieldCount = (Spinner) dialogView.findViewById(R.id.spnViewFieldCount);

        Button btnSelectIcon = (Button) dialogView.findViewById(R.id.btnSelectIcon);
        // The button keeps its layout text unless the bookmark already has a non-empty icon value.
        if (!StringUtils.isEmpty(bookmark.icon))
            btnSelectIcon.setText(bookmark.icon);

        btnSelectIcon.setOnClickListener(new SelectIconClickListener(this));

        // fill in site name
        if (bookmark instanceof SiteBookmark)
        {
            SiteBookmark entry = (SiteBookmark) bookmark;
            lblSiteTitle.setText(entry.siteUrl);
        }
        else
        {
            lblSite.setVisibility(View.GONE);
            lblSiteTitle.setVisibility(View.GONE);
        }

        // Only list bookmarks get a view and field-count choice; for the others both spinner rows
        // are hidden.
        if (!(bookmark instanceof ListBookmark))
        {
            lblView.setVisibility(View.GONE);
            spnView.setVisibility(View.GONE);

            lblViewFieldCount.setVisibility(View.GONE);
            spnViewFieldCount.setVisibility(View.GONE);
        }
        else
        {
            final ListBookmark fieldInfo = (ListBookmark) bookmark;

            // Only the first site with this id is used; if none is found, both spinners stay
            // visible but get no adapter.
            List<SiteConnection> connections = SiteDatabase.getInstance().getSites(fieldInfo.siteId);

            if (connections != null && connections.size() > 0)
            {
                SiteConnection info = connections.get(0);

                final String webTitle = fieldInfo.title;

                try
                {
                    // Any failure while loading views or building the spinners is printed, and the
                    // setup steps already done stay in place.
                    final ArrayList<ViewInfo> views = ViewInfo.loadViews(fieldInfo.siteId, fieldInfo.listId);

                    if (views != null && views.size() > 0)
                    {
                        final String bookmarkedViewId = fieldInfo.viewId;

                        Log.v("FavouritesPropertiesDialogFragment", String.format("Bookmarked view id = %s", bookmarkedViewId));

                        List<String> viewNames = new ArrayList<String>();
                        // Position 0 is the default-view entry, so the view at list index k sits
                        // at spinner position k + 1.
                        viewNames.add("Use default view");

                        int index = 0;
                        int currentViewIndex = 0;

                        for (ViewInfo view : views) {
                            Log.v("FavouritesPropertiesDialogFragment", String.format("Adding %s, id = %s", view.displayName, view.name));
                            viewNames.add(view.displayName);

                            // A match at list index 2 gives currentViewIndex 3; with no match the
                            // spinner stays on the default entry at 0, and if several views match,
                            // the last one wins.
                            if (StringUtils.equals(view.name, bookmarkedViewId)) {
                                Log.v("FavouritesPropertiesDialogFragment", String.format("Found bookmarked view = %s, view id = %s", view.displayName, view.name));
                                currentViewIndex = index + 1;
                                Log.v("FavouritesPropertiesDialogFragment", String.format("currentViewPosition = %d", currentViewIndex));
                            }

                            index++;

                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, viewNames);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnView.setAdapter(adapter);
                        spnView.setSelection(currentViewIndex);
                        // The listener is given the same views list the names were built from.
                        spnView.setOnItemSelectedListener(new FavouriteSelectionListener(this, views));
                    }

                    // Builds nine entries: the default at position 0, the counts 1 to 7 at
                    // positions 1 to 7, and All properties at 8.
                    List<String> fieldCountNames = new ArrayList<String>();
                    fieldCountNames.add("Use default count");
                    int i = 0;
                    while (i < 7)
                    {
                        i++;
                        fieldCountNames.add(String.valueOf(i));
                    }
                    fieldCountNames.add("All properties");

                    ArrayAdapter<String> adapterCount = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, fieldCountNames);
                    adapterCount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spnViewFieldCount.setAdapter(adapterCount);

                    // A field count of -1 maps to position 0 and -2 maps to position 8. Any other value
                    // is used directly as the position, so only 1 to 7 line up with the entries.
                    int viewCountIndex = 0;
                    if (fieldInfo.numViewFields == -1)
                        viewCountIndex = 0;
                    else if (fieldInfo.numViewFields == -2)
                        viewCountIndex = 8;
                    else
                        viewCountIndex = fieldInfo.numViewFields;

                    Log.v("FavouritesPropertiesDialogFragment", "viewCountIndex = " + viewCountIndex);

                    spnViewFieldCount.setSelection(viewCountIndex);

                    spnViewFieldCount.setOnItemSelectedListener(new ViewFieldCountSelectionListener(this));

                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }

            }
        }

		// setIcon(0) shows no icon; Save gets the passthrough bundle and the title field, and
		// Cancel gets the passthrough bundle.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(0)
			.setView(dialogView)
			.setPositiveButton(okString, new SaveViewClickListener(this, passthrough, titleText))
			.setNegativeButton(cancelString, new FavouritePropertiesCancelListener(this, passthrough));

		return builder.create();
	}

    @Override
    public void onResult(String result) {

        try
        {

            // The URL constructor throws MalformedURLException for a malformed string, and the
            // catch only prints it, so nothing changes.
            URL u = new URL(result);

            final String filename = FileUtils.getFileName(result);

            // The icon must already exist under icons/ in the app's files folder, named after the
            // URL's file name; otherwise the result is silently ignored.
            File file = new File(getActivity().getFilesDir(), "icons/" +	filename);

            if (file.exists())
            {
                Log.v("FavouritesPropertiesDialogFragment", String.format("onFileSelected(%s)", file.getAbsolutePath()));

                Button btnSelectIcon = (Button) dialogView.findViewById(R.id.btnSelectIcon);

                // Only the in-memory bookmark, the button label and iconUrl change here.
                bookmark.icon = result;

                btnSelectIcon.setText(bookmark.icon);

                iconUrl = result;
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

}
