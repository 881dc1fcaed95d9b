/*
 * Adds a file type to FileItem; it is stored as NodeType 5 with the value in the FileType column.
 */
package com.evravex.spconnect3.bookmarks;

public class FileBookmark extends FileItem {

	public String fileType;
	
	public FileBookmark(int itemId, String title, String icon, int siteId, String siteUrl, String listId, String url, String path, String fileType, int parentId) {
		
		super(itemId, title, icon, siteId, siteUrl, listId, url, path, parentId);

		this.fileType = fileType;
		
	}
	
}
