package com.evravex.spconnect3;

import java.util.Comparator;

/**
 * Orders files by name, ignoring case.
 */
class FileNameComparator2 implements Comparator<java.io.File> {
	final FileBrowser owner;

	FileNameComparator2(FileBrowser fileBrowser) {
		owner = fileBrowser;
	}

	@Override
	public int compare(java.io.File arg0, java.io.File arg1) {
		return arg0.getName().compareToIgnoreCase(arg1.getName());
	}
}
