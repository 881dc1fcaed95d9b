/*
 * Accepts any path that is not a regular file, including nonexistent paths.
 */
package com.evravex.spconnect3;

import java.io.File;
import java.io.FileFilter;

final class DirectoryOnlyFilter implements FileFilter
{
	
	@Override
	public boolean accept(File file) 
	{ 
		return !file.isFile();
	}

}
