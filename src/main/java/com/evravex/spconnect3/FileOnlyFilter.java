/*
 * Accepts any path that is not a directory, including nonexistent paths.
 */
package com.evravex.spconnect3;

import java.io.File;
import java.io.FileFilter;

final class FileOnlyFilter implements FileFilter
{
	
	@Override
	public boolean accept(File file) 
	{ 
		return !file.isDirectory(); 
	}
	
}
