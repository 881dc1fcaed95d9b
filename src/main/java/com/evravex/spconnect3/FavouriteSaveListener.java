/*
 * Dialog confirm handler that turns the typed title and URL into a LinkItem, attaches it to the
 * owning fragment's current folder and refreshes that view.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.evravex.spconnect3.bookmarks.LinkItem;

class FavouriteSaveListener implements DialogInterface.OnClickListener {

    final AddPageDialogClickListener fragment;
    final EditText titleEdit;
    final EditText urlEdit;

    FavouriteSaveListener(AddPageDialogClickListener theFragment,
                          final EditText titleEditControl,
                          final EditText urlEditControl) {
        fragment = theFragment;
        titleEdit = titleEditControl;
        urlEdit = urlEditControl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // save the changes...
        Log.v("FavouritesFragment", String.format("title = %s, url = %s", titleEdit.getText(), urlEdit.getText()));
        // The item is built with 0 and an empty string in the other slots; the title and URL are
        // the only user input it carries.
        LinkItem bookmark = new LinkItem(0, titleEdit.getText().toString(), "", urlEdit.getText().toString(), 0);
        fragment.owner.attachItem(bookmark, fragment.owner.currentFolder);
        fragment.owner.refresh();
    }
}
