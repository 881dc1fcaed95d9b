/*
 * Handles taps in the folder picker: a directory is opened and the listing refreshed, while plain
 * files are ignored.
 */
package com.evravex.spconnect3;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class FolderPickerItemClickListener implements AdapterView.OnItemClickListener {
    final FolderPickerDialogFragment browser;

    FolderPickerItemClickListener(FolderPickerDialogFragment browser) {
        this.browser = browser;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = this.browser.entries.get(position);
        if (file.isDirectory()) {
            // Opening any entry other than the parent makes the current folder the new parent.
            // Opening the parent moves up, and at the root the parent becomes null. Example: in
            // /a/b with parent /a, tapping /a sets parent / and current /a.
            if (this.browser.parentFolder == null || file.compareTo(this.browser.parentFolder) != 0) {
                this.browser.parentFolder = this.browser.currentFolder;
            } else if (file.compareTo(this.browser.rootFolder) == 0) {
                this.browser.parentFolder = null;
            } else {
                this.browser.parentFolder = new File(file.getParent());
            }
            this.browser.currentFolder = file;
            this.browser.refreshListing();
        }
    }
}
