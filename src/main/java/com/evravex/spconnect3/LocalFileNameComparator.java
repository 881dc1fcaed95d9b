/*
 * Orders files by name alone, ignoring case, so "b.txt" sorts before "C.txt"; parent paths and
 * file type play no part.
 */
package com.evravex.spconnect3;

import java.io.File;
import java.util.Comparator;

class LocalFileNameComparator implements Comparator<File> {
	final LocalFilesFragment owner;
	
	LocalFileNameComparator(LocalFilesFragment _owner) {
		owner = _owner;
    }
	
	@Override
	public int compare(File object1, File object2) {
		return object1.getName().compareToIgnoreCase(object2.getName());
	}
}
