/*
 * Orders files by name without regard to case, so "b.txt" sorts after "A.txt"; the folder picker
 * uses it to sort its listing.
 */
package com.evravex.spconnect3;

import java.io.File;
import java.util.Comparator;

class FileNameComparator implements Comparator<File> {
    final FolderPickerDialogFragment host;

    FileNameComparator(FolderPickerDialogFragment owner) {
        host = owner;
    }

    @Override
    public int compare(File f1, File f2) {
        return (f1.getName()).compareToIgnoreCase(f2.getName());
    }
}
