/*
 * Orders files by name, ignoring case, so b.txt sorts after A.txt; the owner field takes no part
 * in the comparison.
 */
package com.evravex.spconnect3;

import java.util.Comparator;

class FileBrowserNameComparator implements Comparator<java.io.File> {
	final FileBrowser owner;

	FileBrowserNameComparator(FileBrowser fileBrowser) {
		owner = fileBrowser;
	}

	@Override
	public int compare(java.io.File arg0, java.io.File arg1) {
		return arg0.getName().compareToIgnoreCase(arg1.getName());
	}
}
