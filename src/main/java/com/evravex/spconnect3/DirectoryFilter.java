/*
 * File filter that accepts only directories; the FileBrowser passed in is stored but never read
 * here.
 */
package com.evravex.spconnect3;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {
	final FileBrowser owner;
	
	DirectoryFilter(FileBrowser _owner) {
		owner = _owner;
    }
	
	@Override
	public boolean accept(File pathname) {
		return pathname.isDirectory();
    }

}
