/*
 * Walks a bookmark tree depth first as a background task. For each node it works out where that
 * node's icon file would sit, in an icons folder under the app's files directory, and logs whether
 * the file exists. Folders are searched recursively in the order getChildren returns them. run
 * starts the walk at rootNode and sets status to 1 once the whole walk returns; target and
 * callback are only stored here.
 */
package com.evravex.spconnect3;

import android.util.Log;

import java.io.File;

public class FavouriteIconDownloader extends BackgroundTask {
    public com.evravex.spconnect3.bookmarks.BookmarkFolder rootNode;
    public Object target;
    public Object callback;

    public FavouriteIconDownloader(com.evravex.spconnect3.bookmarks.BookmarkFolder rootNode,
                                   Object target, Object callback) {
        this.rootNode = rootNode;
        this.target = target;
        this.callback = callback;
    }

    public void downloadIcons(com.evravex.spconnect3.bookmarks.BookmarkFolder node) {
        for (com.evravex.spconnect3.bookmarks.BookmarkNode bn : node.getChildren()) {
            Log.v("DownloadFavouriteIconsRunnable", "Node Title = " + bn.title + ", icon = " + bn.icon);
            String iconName = FileUtils.getFileName(bn.icon);
            File iconsFile = new File(MyApp.getAppContext().getFilesDir(),
                    "icons/" + iconName);
            Log.v("DownloadFavouriteIconsRunnable", "iconsFile = " + iconsFile.getAbsolutePath());
            if (!iconsFile.exists()) {
                Log.v("DownloadFavouriteIconsRunnable", "iconsFile does not exist. ");
                SiteDatabase.getInstance();
            }
            else
                Log.v("DownloadFavouriteIconsRunnable", "iconsFile exists. ");
            // A folder's own icon is checked before its children, so the folder's log lines come
            // before its contents'.
            if (bn instanceof com.evravex.spconnect3.bookmarks.BookmarkFolder)
                downloadIcons((com.evravex.spconnect3.bookmarks.BookmarkFolder)bn);
        }
    }

    @Override
    public void run() {
        Log.v("DownloadFavouriteIconsRunnable", "Starting download runnable");
        downloadIcons(rootNode);
        status = 1;
    }
}
