/*
 * Models a folder in the bookmark tree whose ordered list of child row ids is held in memory and
 * mirrored, as a JSON array of strings, in the folder row's Children column. Each change to the
 * children goes through the shared BookmarkStore: new children are inserted as rows whose Parent
 * is this folder's id, their ids are added to childIds, and updateChildren writes the list back.
 * Reads first reload the folder's own row, then fetch all rows parented to it and return them in
 * childIds order. Deleting a child folder clears its subtree recursively before its own row is
 * removed.
 */
package com.evravex.spconnect3.bookmarks;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class BookmarkFolder extends BookmarkNode {

	/**
	 * Ids are kept as decimal strings, so lookups and removals compare strings such as "12", not
	 * ints.
	 */
	private ArrayList<String> childIds; // JSON equivalent is in the Children field of the database
	/**
	 * Every folder instance holds the same store object, and through it the same database handle.
	 */
	public BookmarkStore store;

	public BookmarkFolder(int itemId, String title, String icon, ArrayList<String> lstChildren, int parentId) {
		
		super(itemId, title, icon, parentId);

		this.childIds = lstChildren;
		
		// A null list becomes an empty one, so later add, remove and childrenJson calls never see
		// null.
		if (childIds == null)
			childIds = new ArrayList<String>();

		store = BookmarkStore.getInstance();
		
	}

	/**
	 * Folders match only when they share a row id, and a folder never matches a non-folder; two
	 * unsaved folders, both with id 0, do match.
	 */
	public boolean matchesNode(BookmarkNode n){
		
		if (n instanceof BookmarkFolder){
		   		
	    	BookmarkFolder f = (BookmarkFolder) n;
	    	
	    	if (this.nodeId == f.nodeId)
	    		return true;
	    	else
	    		return false;
	    	
		} else
			
			return false;

    }
	
	public void clearChildren(){
		
		// Clear all children and remove them from the database
		
		for (BookmarkFolder child : getChildFolders()){
			
			// Descendant folders are cleared first because deleteChildren below removes only rows
			// whose Parent is this id; if those rows went first, the grandchildren could no longer
			// be found.
			child.clearChildren();
			
		}
		
		// The empty id list is written to this folder's row, then every row parented to it is
		// deleted; deeper rows are already gone through the recursive calls above.
		childIds = new ArrayList<String>();
		store.updateChildren(this);
		store.deleteChildren(nodeId);
		
	}

	public List<BookmarkNode> getChildren() {

		return loadChildren(false);

	}

	/**
	 * The string list becomes a JSON array, e.g. ids "12" and "7" give ["12","7"] and an empty
	 * list gives [].
	 */
	public String childrenJson() {

		// Convert the array list of child ids to a JSON equivalent for storage in the database

		JSONArray arr = new JSONArray(childIds);
		return arr.toString();
		
	}

	public List<BookmarkFolder> getChildFolders() {

		// Return all child folders

		List<BookmarkNode> lstChildren = loadChildren(true);
		List<BookmarkFolder> retVal = new ArrayList<BookmarkFolder>();
		
		// The cast is unchecked but holds, because loadChildren(true) asks the store for folders
		// only, so each element is a BookmarkFolder.
		for (BookmarkFolder f : (List<BookmarkFolder>)(List<?>) lstChildren){
			
			retVal.add(f);
			
		}

		return retVal;

	}

	/**
	 * Keeps a most-recent-first list capped at 20: existing children that match n are removed and
	 * their rows deleted, then n is inserted as a new row and its id is placed at the front.
	 */
	public void addRecentChild(BookmarkNode n){
		
		// If an identical child already exists then remove it
		
		for (BookmarkNode b: getChildren()){
			
			// The existing child's own matchesNode decides, e.g. a ListBookmark matches on site id
			// and list id, a folder on row id.
			if (b.matchesNode(n)){
				
				// Only the in-memory id goes here; the trimmed list reaches the database through
				// updateChildren further down.
				childIds.remove(String.valueOf(b.nodeId));
				deleteChild(b.nodeId);
				
			}
			
		}
		
		// Now add the child
		
		int index = 0;
		int nodeId = store.insertNode(n, this.nodeId);

		// A failed insert yields 0 or less; childIds is then neither trimmed nor saved.
		if (nodeId > 0){
		
			childIds.add(index, String.valueOf(nodeId));
			
			// Example: with 20 ids already held, the new id makes 21, so the last id is dropped
			// and its row, with any subtree, deleted, leaving 20.
			if (childIds.size() > 20){
				
				// If the list is already at capacity then delete the last element
				
				int idToDelete = Integer.valueOf(childIds.get(childIds.size() - 1));
				childIds.remove(childIds.size() - 1);
				
				deleteChild(idToDelete);
				
			}
			
			store.updateChildren(this);
			
		}
		
	}
	
	/**
	 * The folder's own row is re-read so that childIds reflects the stored Children column; any
	 * unsaved in-memory change to childIds is discarded.
	 */
	private List<BookmarkNode> loadChildren(boolean bFoldersOnly) {

		// Reload to ensure we have the latest list of children
		
		BookmarkFolder self = (BookmarkFolder)store.getNodeById(nodeId);

		// Load the ids from the JSON entry
		
		this.childIds = self.childIds;
		
		// ...and order the children as listed in the ids

		List<BookmarkNode> lstUnordered = new ArrayList<BookmarkNode>();
		List<BookmarkNode> lstChildren = new ArrayList<BookmarkNode>();

		// The store returns rows in database order; the map below reorders them by childIds.
		lstUnordered = store.getChildren(this.nodeId, bFoldersOnly);

		if (childIds != null){

			HashMap<String,BookmarkNode> m = new HashMap<String,BookmarkNode>();

			for (BookmarkNode b : lstUnordered){
				m.put(String.valueOf(b.nodeId), b);
			}

			// Ids with no matching row are skipped, and rows parented here whose id is missing
			// from childIds are left out of the result.
			for (String strBookmarkId : childIds){

				BookmarkNode nChild = m.get(strBookmarkId);

				if (nChild != null)
					lstChildren.add(nChild);

			}

		}

		return lstChildren;
				
	}
	
	/**
	 * Creates an unsaved folder with id 0, parent 0, no icon and no children; the store's insert
	 * methods return the new row id without writing it back to this object.
	 */
	public BookmarkFolder(String title){

		this(0, title, null, null, 0);
		
	}
	
	/**
	 * Returns false only when index is past the end; the shortened id list is saved before the
	 * child's row, and any subtree, is deleted.
	 */
	public boolean removeChildAt(int index) {

		if (index >= childIds.size()) {
			return false;
		} else {
			
			String strChildId = childIds.get(index);
			childIds.remove(index);
			store.updateChildren(this);

			int intChildId = Integer.valueOf(strChildId).intValue();
			deleteChild(intChildId);

		}

		return true;

	}

	public void appendChild(BookmarkNode n) {

		// Appends at the end; a failed insert (id 0 or less) leaves childIds and the Children
		// column unchanged.
		int nodeId = store.insertNode(n, this.nodeId);

		if (nodeId > 0){
		
			childIds.add(String.valueOf(nodeId));
			store.updateChildren(this);
			
		}

	}
	
	/**
	 * Removes the row and, for a folder, its whole subtree, but leaves childIds alone, so callers
	 * drop the id themselves; returns whether the store deleted a row.
	 */
	public boolean deleteChild(int intChildId){
		
		BookmarkNode n = (BookmarkNode) store.getNodeById(intChildId);
		
		if (n instanceof BookmarkFolder){
			
			BookmarkFolder f = (BookmarkFolder) n;
			f.clearChildren();
			
		} 
			
		return store.deleteNode(intChildId);

	}
	
	public void appendChildren(List<BookmarkNode> lstContainers) {

		// A null list is ignored; nodes are appended in list order, so the children keep that
		// order.
		if (lstContainers != null) {
			for (BookmarkNode c : lstContainers) {
				appendChild(c);
			}
		}

	}

	public void moveChild(int intFrom, int intTo){

		// Serializing and parsing the ids gives a fresh list to rearrange.
		String strJSONChildren = childrenJson();
		Log.v("NodeContainerBookmark2", "strJSONChildren before move = " + strJSONChildren);
		
		ArrayList<String> lstChildren = new ArrayList<String>();
		
		try {

			if (!StringUtils.isEmpty(strJSONChildren)){
	
				JSONArray arrJSONChildren = new JSONArray(strJSONChildren);
	
				for (int i=0;i< arrJSONChildren.length(); i++){

					lstChildren.add(arrJSONChildren.getString(i));

				}
				
				// Remove-then-insert shifts the items between the two positions: [a, b, c] moved
				// from 0 to 2 becomes [b, c] and then [b, c, a]. An out-of-range index throws
				// IndexOutOfBoundsException, which the JSONException handler does not catch.
				lstChildren.add(intTo, lstChildren.remove(intFrom));
				Log.v("NodeContainerBookmark2", "lstChildren = " + lstChildren);
				
			}
			
		} catch (JSONException e) {

			e.printStackTrace();
			
		}
		
		// Only the new order is saved to the folder row; the child rows themselves are unchanged.
		childIds = lstChildren;
		
		store.updateChildren(this);
		
	}

}
