/*
 * Finds or creates the stored root folder of the favourites or recents bookmark tree, depending on
 * the chosen type. getRoot reads the root from the shared BookmarkStore, and on first use it
 * inserts a new folder with a localized title.
 */
package com.evravex.spconnect3.bookmarks;

import android.content.Context;

import com.evravex.spconnect3.R;

public class RootNodeProvider {

    public enum RootType {
        FAVOURITES, RECENT;
    }

    public Context context;
    public RootType type;

    public RootNodeProvider(Context context, RootType type) {
        this.context = context;
        this.type = type;
    }

    /**
     * Goes through getRoot, so calling it may first create the root folder, and then drops all of
     * the root's children.
     */
    public void refresh() {
        BookmarkFolder root = getRoot();
        root.clearChildren();
    }

    public BookmarkFolder getRoot() {
        BookmarkFolder f = null;
        BookmarkStore store = BookmarkStore.getInstance();
        if (type == RootType.FAVOURITES)
            f = store.getFavouritesRoot();
        else
            f = store.getRecentsRoot();
        // If the store has no root of this type yet, a new folder is inserted under parent 0 with
        // the matching FolderType.
        if (f == null) {
            // root folder not stored yet: create it
            int id = -1;
            if (type == RootType.FAVOURITES) {
                f = new BookmarkFolder(context.getString(R.string.favorites));
                id = store.insertFolderOfType(f, 0, BookmarkStore.FolderType.FAVOURITES_ROOT);
            } else {
                f = new BookmarkFolder(context.getString(R.string.recent));
                id = store.insertFolderOfType(f, 0, BookmarkStore.FolderType.RECENTS_ROOT);
            }

            // A non-positive id from the insert means the folder was not stored, so the method
            // returns null and callers must handle that.
            if (id > 0)
                f.nodeId = id;
            else
                f = null;
        }

        return f;
    }
}
