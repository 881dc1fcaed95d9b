/*
 * Site bookmark for a list, carrying the list id, server template, folder URL, view id and view
 * field count, which BookmarkStore writes to and reads from matching columns under NodeType 3.
 */
package com.evravex.spconnect3.bookmarks;

import org.apache.commons.lang3.StringUtils;

public class ListBookmark extends SiteBookmark {

	public int serverTemplate;
	public String encodedFolderUrl;
	public String listId;
	public String viewId;
	public int numViewFields;
	
	public ListBookmark(int itemId, String title, String icon,
			int siteId, String siteUrl, String listId, int serverTemplate, String encodedFolderUrl, String viewId, int numViewFields, int parentId) {
		
		super(itemId, title, icon, siteId, siteUrl, parentId);

		this.serverTemplate = serverTemplate;
		this.encodedFolderUrl = encodedFolderUrl;
		this.listId = listId;
		this.viewId = viewId;
		this.numViewFields = numViewFields;
		
	}
	
    /**
     * Two list bookmarks match when site id and list id agree, whatever their titles or views;
     * addRecentChild relies on this to replace an older recent entry for the same list.
     */
    public boolean matchesNode(BookmarkNode b){
    	
    	if (b instanceof ListBookmark){
    		
    		ListBookmark l = (ListBookmark) b;
    		
    		return (this.siteId == l.siteId && StringUtils.equals(this.listId, l.listId));
    		
    	} else 
    		
    		return false;
    	
    }
    
    @Override
    public String toString() {
            return "(" + super.toString() + ", " + listId + ")";
    }
	
}
