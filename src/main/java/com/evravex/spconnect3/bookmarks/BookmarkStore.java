/*
 * Maps bookmark nodes to rows of one SQLite table, Bookmarks, on a writable database handle taken
 * from SharePointDatabase when the store is built. Each row's NodeType picks the Java class: 1, 20
 * and 21 are folders (plain, favourites root, recents root) and 2 to 7 are the other node kinds;
 * the read methods switch on it to build the matching object. The tree is recorded twice: each
 * row's Parent column points at its folder, while the folder's Children column holds the ordered
 * id list that BookmarkFolder maintains through updateChildren. Most failures are caught and
 * printed, and the method returns a default such as null, 0 or an empty list.
 */
package com.evravex.spconnect3.bookmarks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evravex.spconnect3.ContextHolder;
import com.evravex.spconnect3.SharePointDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/** A singleton class that manages all interactions with the database (CRUD) */

public class BookmarkStore extends ContextHolder {

	public static String logTag = "BookmarksStore";
	private SQLiteDatabase database;
	/**
	 * Created eagerly when the class is first loaded, so SharePointDatabase must be able to supply
	 * a writable database by the first use of BookmarkStore.
	 */
	public static BookmarkStore instance = new BookmarkStore();
	
	public BookmarkStore(){
		database = SharePointDatabase.getInstance().getWritableDatabase();
	}
	
	public static BookmarkStore getInstance(){
		return instance;
	}
	
	/**
	 * Builds the node for one row, or returns null when the id has no row, the NodeType is not 1
	 * to 7, 20 or 21, or reading fails.
	 */
	public BookmarkNode getNodeById(int nodeId){
		BookmarkNode node = null;
		Cursor cur = null;
		
		try {
			
			// "UnEncodedUrlListPath, URL, FileType" yields three result columns
			String[] includeCols = { "NodeType", "SiteId", "ListId", "SiteURL", "EncodedAbsFolderUrl",  "Title", 
					"Icon", "Children", "Parent", "ServerTemplate", "ViewId", "ContentTypeId", "ListItemId", "QueryText", "SearchScope", "UnEncodedUrlListPath, URL, FileType", "NumViewFields" };
			
			// Values are read by position, so the reads below must follow includeCols in exactly
			// this order; adding a column means adding a read at the matching place.
			cur = database.query("Bookmarks", includeCols, "_id=?", new String[]{ String.valueOf(nodeId) }, null, null, null);
			
			if (cur.moveToNext()){
								
				int colIndex = 0;
		        int type = cur.getInt(colIndex++);
		        int siteId = cur.getInt(colIndex++);
		        String listId = cur.getString(colIndex++);
		        String siteUrl = cur.getString(colIndex++);
		        String encodedFolderUrl = cur.getString(colIndex++);
		        String title = cur.getString(colIndex++);
		        String icon = cur.getString(colIndex++);
		        
		        // Get the JSON containing the childrens' ids and turn it into an array list
		        		
		        String strJson = cur.getString(colIndex++);
		        ArrayList<String> lstChildren = new ArrayList<String>();
		        
		        // A null or empty Children value gives an empty list; an element that cannot be
		        // read is printed and skipped, while a malformed array throws and the method
		        // returns null.
		        if (!StringUtils.isEmpty(strJson)){
		
			        JSONArray arr = new JSONArray(strJson);
			        
			        for (int i=0;i<arr.length();i++){       		        	
			        	try {
			        		lstChildren.add(arr.getString(i));
			        	} catch (JSONException e){
			        		e.printStackTrace();
			        	}
			        }
			        
		        }
		        
		        int parentId = cur.getInt(colIndex++);
		        
		        int serverTemplate = cur.getInt(colIndex++);
		        
		        String viewId = cur.getString(colIndex++);
		        String contentTypeId = cur.getString(colIndex++);
		        String listItemId = cur.getString(colIndex++);
		         
		        String queryText = cur.getString(colIndex++);
		        int searchScope = cur.getInt(colIndex++);
		        
		        String unEncodedUrlListPath = cur.getString(colIndex++);
		        String url = cur.getString(colIndex++);
		        String fileType = cur.getString(colIndex++);
		        int numViewFields = cur.getInt(colIndex++);
		        
		        
		        // All three folder types build a BookmarkFolder, so by its class a root read back
		        // looks the same as a plain folder.
		        if (type == 1 || type == 20 || type == 21){
		        	
		        	node = new BookmarkFolder(nodeId, title, icon, lstChildren, parentId);
		        	
				} else if (type == 4){
		        	
		        	node = new FileItem(nodeId, title, icon, siteId, siteUrl, listId, listItemId, contentTypeId, parentId);
		        	
				} else if (type == 3){
		        	
		        	node = new ListBookmark(nodeId, title, icon, siteId, siteUrl, listId, serverTemplate, encodedFolderUrl, viewId, numViewFields, parentId);
		        	
				} else if (type == 5){
		        	
		        	node = new FileBookmark(nodeId, title, icon, siteId, siteUrl, listId, listItemId, contentTypeId, fileType, parentId);
		        	
				} else if (type == 2){

					node = new SimpleItem(nodeId, title, icon, siteId, siteUrl, parentId); 

				} else if ( type == 7){
					
					node = new LinkItem(nodeId, title, icon, url, parentId);
		        	
				} else if ( type == 6){
		        	
		        	node = new DocumentItem(nodeId, title, icon, siteId, siteUrl, unEncodedUrlListPath, queryText, searchScope, parentId);
		        	
				}
		        
			}
        
		} catch (Exception e){
			
			e.printStackTrace();
			
		} finally {
			
			if (cur != null)
				cur.close();
			
		}
		
		return node;
	}
	
	/**
	 * Deletes one row by id, not its descendants; BookmarkFolder.deleteChild clears a folder's
	 * subtree first. Returns true when a row was removed, false when none matched or the delete
	 * threw.
	 */
	public boolean deleteNode(int nodeId){
		
		int numDeleted = 0;
		
		try {
			
			numDeleted = database.delete("Bookmarks", "_id=?", new String[] { String.valueOf(nodeId) });
			
		} catch (Exception e){
			
			e.printStackTrace();
			
		}
		
		if (numDeleted > 0)
			return true;
		else 
			return false;
		
	}
	
	/**
	 * Writes a site-based node and returns its new row id, or 0 when an exception is thrown;
	 * SQLiteDatabase.insert itself returns -1 on failure, which callers also reject through their
	 * > 0 checks.
	 */
	private int insertBookmarkRow(SiteBookmark b, int parentId){
			
			// The insert is committed only once setTransactionSuccessful is reached; otherwise
			// endTransaction in finally rolls it back.
			database.beginTransaction();

			int nodeId = 0;
			
			try {
				
				ContentValues values = new ContentValues();
				values.put("Parent", parentId);
				values.put("Title", b.title);
				// A null icon is stored as an empty string; SQLite ignores case in column names,
				// so "icon" is the Icon column the queries read.
				values.put("icon", (b.icon == null ? "" : b.icon));
				values.put("SiteId", b.siteId);
				values.put("SiteURL", b.siteUrl);
						
				// The instanceof chain sets NodeType and the type-specific columns; NodeType is
				// written as a string such as "2" and read back with getInt.
				if (b instanceof SimpleItem){
					
					values.put("NodeType", String.valueOf(2));
										
				} else if (b instanceof ListBookmark){
					
					values.put("NodeType", String.valueOf(3));
					values.put("ListId", ((ListBookmark) b).listId);
					values.put("ServerTemplate", ((ListBookmark) b).serverTemplate);
					values.put("EncodedAbsFolderUrl", ((ListBookmark) b).encodedFolderUrl);
					values.put("ViewId", ((ListBookmark)b).viewId);
					values.put("NumViewFields", ((ListBookmark) b).numViewFields);
										
				} else if (b instanceof FileItem){
					
					// FileItem's listId, url and path fields are stored in the ListId, ListItemId
					// and ContentTypeId columns, which are the columns getNodeById reads them back
					// from.
					values.put("ListId", ((FileItem) b).listId);
					values.put("ListItemId", ((FileItem) b).url);
					values.put("ContentTypeId", ((FileItem) b).path);
					
					// FileBookmark is tested inside the FileItem branch because it is a subclass
					// of FileItem; checking FileItem alone would store every file bookmark as type
					// 4.
					if (b instanceof FileBookmark){

						values.put("FileType", ((FileBookmark) b).fileType);
						values.put("NodeType", String.valueOf(5));
					
					} else {
					
						values.put("NodeType", String.valueOf(4));
						
					}
					
				} else if (b instanceof DocumentItem){
					
					values.put("NodeType", String.valueOf(6));
					// These three columns are the ones getNodeById and getChildren pass to
					// DocumentItem's constructor as unEncodedUrlListPath, queryText and
					// searchScope.
					values.put("QueryText", ((DocumentItem) b).url);
					values.put("UnEncodedUrlListPath", ((DocumentItem) b).name);

					values.put("SearchScope", ((DocumentItem) b).count);					

				}
				
				// "Title" is SQLite's null-column hack, used only if values were empty; the long
				// row id is narrowed to int.
				nodeId = (int) database.insert("Bookmarks", "Title", values);					

				database.setTransactionSuccessful();

			} catch (Exception e){
				e.printStackTrace();
				Log.v(logTag, e.getMessage());
			} finally {
				database.endTransaction();
			}

			return nodeId;

		}
	
	/**
	 * Stores a link as NodeType 7 with its label in the URL column, which both readers pass to
	 * LinkItem's constructor; returns the new id, or 0 on an exception.
	 */
	private int insertLinkRow(LinkItem l, int parentId){
		
		database.beginTransaction();

		int nodeId = 0;
		
		try {
			
			ContentValues values = new ContentValues();
			values.put("Parent", parentId);
			values.put("NodeType", String.valueOf(7));
			values.put("Title", l.title);
			values.put("icon", (l.icon == null ? "" : l.icon));
			values.put("URL", l.label);
			
			nodeId = (int) database.insert("Bookmarks", "Title", values);					

			database.setTransactionSuccessful();

		} catch (Exception e){
			e.printStackTrace();
			Log.v(logTag, e.getMessage());
		} finally {
			database.endTransaction();
		}

		return nodeId;

	}
	
	/**
	 * Finds the top-level row (Parent 0) of type 21 and loads it as a folder; returns null when
	 * none exists or the lookup fails. With several such rows, the first one the query yields is
	 * used, as there is no ORDER BY.
	 */
	public BookmarkFolder getRecentsRoot(){
		
		BookmarkFolder root = null;
		int rootId = 0;
		
		Cursor c = null;
		
		try {
			
			String[] includeCols = { "_id" };
			
			c = database.query("Bookmarks", includeCols, "Parent=? AND NodeType=?", new String[] { "0" , String.valueOf(21) }, null, null, null);
			
			if (c.moveToNext()){
				
				rootId = c.getInt(0);
				
			}
			
		} catch (Exception e){
			
			e.printStackTrace();
			
		} finally {
			
			if (c != null)
				c.close();
			
		}
		
		if (rootId > 0){
			
			root = (BookmarkFolder) getNodeById(rootId);
			
		}
		
		return root;
		
	}
	
	/**
	 * Dispatches by class: any node that is neither a folder nor a LinkItem must be a
	 * SiteBookmark, or the cast throws ClassCastException. Folders always get NodeType 1 here, so
	 * the two roots must be created with insertFolderOfType.
	 */
	public int insertNode(BookmarkNode n, int parentId){
		
		if (n instanceof BookmarkFolder){
		
			return insertFolder((BookmarkFolder) n, parentId);
			
		} else if (n instanceof LinkItem){
			
			return insertLinkRow((LinkItem) n, parentId);
			
		} else {
		
			return insertBookmarkRow((SiteBookmark) n, parentId);
			
		}
		
	}
	
	public int insertFolder(BookmarkFolder f, int parentId){
		return insertFolderOfType(f, parentId, FolderType.FOLDER);
	}
	
	/**
	 * Writes only the folder's own row, with its current childIds as the Children JSON, not the
	 * children those ids name; the new id is returned, not set on f.
	 */
	public int insertFolderOfType(BookmarkFolder f, int parentId, FolderType type){

		database.beginTransaction();
		
		int nodeId = 0;
		
		try {
		
			ContentValues values = new ContentValues();
			
			if (type == FolderType.FOLDER){
			
				values.put("NodeType", String.valueOf(1));
			
			} else {
				
				if (type == FolderType.FAVOURITES_ROOT){
					
					values.put("NodeType", String.valueOf(20));
					
				} else if (type == FolderType.RECENTS_ROOT){
					
				    values.put("NodeType", String.valueOf(21));
				    
				}
				
			}
			
			values.put("Title", f.title);
			values.put("icon", (f.icon == null ? "" : f.icon));
			
			String strJSON = f.childrenJson();

			values.put("Children", strJSON);
			values.put("Parent", parentId);
			
			nodeId = (int) database.insert("Bookmarks", "Title", values);					

			database.setTransactionSuccessful();

		} catch (Exception e){
			e.printStackTrace();
			Log.v(logTag, e.getMessage());
		} finally {
			database.endTransaction();
		}
		
		return nodeId;
		
	}
	
	
	/**
	 * Same lookup as getRecentsRoot, but for NodeType 20.
	 */
	public BookmarkFolder getFavouritesRoot(){
		
		BookmarkFolder root = null;
		int rootId = 0;
		
		Cursor c = null;
		
		try {
			
			String[] includeCols = { "_id" };
			
			c = database.query("Bookmarks", includeCols, "Parent=? AND NodeType=?", new String[] {"0" , String.valueOf(20) }, null, null, null);
			
			if (c.moveToNext()){
				
				rootId = c.getInt(0);
				
			}
			
		} catch (Exception e){
			
			e.printStackTrace();
			
		} finally {
			
			if (c != null)
				c.close();
			
		}
		
		if (rootId > 0){
			
			root = (BookmarkFolder) getNodeById(rootId);
			
		}
		
		return root;
		
	}
	
	/**
	 * Builds every row whose Parent is folderId, in whatever order the database returns them;
	 * folders are always included, other nodes only when foldersOnly is false. BookmarkFolder then
	 * reorders this list by its id list.
	 */
	public List<BookmarkNode> getChildren(int folderId, boolean foldersOnly){
		
		List<BookmarkNode> lstChildren = new ArrayList<BookmarkNode>();
		
		Cursor c = null;
		
		try {
			
			String[] includeCols = { "NodeType", "SiteId", "ListId", "SiteURL", "EncodedAbsFolderUrl",  "Title", 
					"Icon", "Children", "Parent", "ServerTemplate", "ViewId", "ContentTypeId", "ListItemId", "QueryText", "SearchScope", "UnEncodedUrlListPath, URL, FileType", "NumViewFields", "_Id" };
			
			// Same positional reads as getNodeById, with the row id added as the last column.
			c = database.query("Bookmarks", includeCols, "Parent=?", new String[] { String.valueOf(folderId) }, null, null, null);
			
			while (c.moveToNext()){
				
				int colIndex = 0;
		        int type = c.getInt(colIndex++);
		        int siteId = c.getInt(colIndex++);
		        String listId = c.getString(colIndex++);
		        String siteUrl = c.getString(colIndex++);
		        String encodedFolderUrl = c.getString(colIndex++);
		        String title = c.getString(colIndex++);
		        String icon = c.getString(colIndex++);
		        
		        // Get the JSON containing the childrens' ids and turn it into an array list
		        		
		        String strJson = c.getString(colIndex++);
		        ArrayList<String> lstChildIds = new ArrayList<String>();
		        
		        if (!StringUtils.isEmpty(strJson)){
		
			        JSONArray arr = new JSONArray(strJson);
			        
			        for (int i=0;i<arr.length();i++){       		        	
			        	try {
			        		lstChildIds.add(arr.getString(i));
			        	} catch (JSONException e){
			        		e.printStackTrace();
			        	}
			        }
			        
		        }
		        
		        int parentId = c.getInt(colIndex++);
		        
		        int serverTemplate = c.getInt(colIndex++);
		        
		        String viewId = c.getString(colIndex++);
		        String contentTypeId = c.getString(colIndex++);
		        String listItemId = c.getString(colIndex++);
		         
		        String queryText = c.getString(colIndex++);
		        int searchScope = c.getInt(colIndex++);
		        
		        String unEncodedUrlListPath = c.getString(colIndex++);
		        String url = c.getString(colIndex++);
		        String fileType = c.getString(colIndex++);

		        
		        int numViewFields = c.getInt(colIndex++);
		        
		        int nodeId = c.getInt(colIndex++);
		        
		        if (type == 1 || type == 20 || type == 21){
		        	
		        	BookmarkFolder folder = new BookmarkFolder(nodeId, title, icon, lstChildIds, parentId);
		        	lstChildren.add(folder);
		        	
				} else if (!foldersOnly){
					
					 // Depending on the node type instantiate the correct class and populate fields
					
					BookmarkNode child = null;
			        
			        if (type == 3){

			        	child = new ListBookmark(nodeId, title, icon, siteId, siteUrl, listId, serverTemplate, encodedFolderUrl, viewId, numViewFields, parentId);
			        	
					} else if (type == 5){
					        
			        	child = new FileBookmark(nodeId, title, icon, siteId, siteUrl, listId, listItemId, contentTypeId, fileType, parentId);

					} else if (type == 4){
					        
			        	child = new FileItem(nodeId, title, icon, siteId, siteUrl, listId, listItemId, contentTypeId, parentId);

					} else if (type == 2){
					        
			        	child = new SimpleItem(nodeId, title, icon, siteId, siteUrl, parentId);

					} else if (type == 7) {

						child = new LinkItem(nodeId, title, icon, url, parentId);

					} else if (type == 6){
					        
			        	child = new DocumentItem(nodeId, title, icon, siteId, siteUrl, unEncodedUrlListPath, queryText, searchScope, parentId);

					}
					
			        lstChildren.add(child);
					
				}
			        
			}
			
		} catch (Exception e){
			
			// An exception part way through returns the nodes built so far.
			e.printStackTrace();
			
		} finally {
			
			if (c != null)
				c.close();
			
		}
		
		return lstChildren;
		
	}
	
	/**
	 * Deletes only the direct children of folderId; deeper rows stay unless clearChildren has
	 * recursed first. Returns false for a folder with no child rows as well as on an exception.
	 */
	public boolean deleteChildren(int folderId){
		
		int numDeleted = 0;
		
		try {
			
			numDeleted = database.delete("Bookmarks", "Parent=?", new String[] { String.valueOf(folderId) });
			Log.v(logTag, "number of deleted rows = " + numDeleted);
			
		} catch (Exception e){
			
			e.printStackTrace();
			
		}
		
		if (numDeleted > 0)
			return true;
		else 
			return false;
		
	}
	
	/**
	 * Rewrites only the Children column of f's row from its childIds; returns false when the
	 * update does not touch exactly one row, e.g. when no row has f.nodeId.
	 */
	public boolean updateChildren(BookmarkFolder f){
		
		boolean bRet = true;
		
		try {
			
			ContentValues values = new ContentValues();
			
			String updatedChildren = f.childrenJson();
			
			Log.v(logTag, "updatedChildren = " + updatedChildren);
			
			values.put("Children", updatedChildren);
			
			int numUpdated = database.update("Bookmarks", values, "_Id=?", new String[] { String.valueOf(f.nodeId) });
			
			if (numUpdated == 1){
				
				Log.v(logTag, "calendar update succeeded");
				
			} else {
				
				Log.v(logTag, "calendar update failed");
				bRet = false;
				
			}
			
		} catch (Exception e){
			
			e.printStackTrace();
			
		}
		
		return bRet;
		
	}

	/**
	 * Writes a node's title and icon back to its row, and for a list bookmark its view id and
	 * field count, as the favourite properties dialog edits them.
	 */
	public boolean updateNode(BookmarkNode n){
		
		int numUpdated = 0;
		
		try {
			
			ContentValues values = new ContentValues();
			values.put("Title", n.title);
			values.put("icon", (n.icon == null ? "" : n.icon));
			
			if (n instanceof ListBookmark){
				
				values.put("ViewId", ((ListBookmark) n).viewId);
				values.put("NumViewFields", ((ListBookmark) n).numViewFields);
				
			}
			
			numUpdated = database.update("Bookmarks", values, "_id=?", new String[] { String.valueOf(n.nodeId) });
			
		} catch (Exception e){
			
			e.printStackTrace();
			
		}
		
		// True only when exactly one row was updated; an exception leaves the count at 0, so the
		// result is false.
		return numUpdated == 1;
		
	}

	/**
	 * Picks the NodeType that insertFolderOfType writes: FOLDER 1, FAVOURITES_ROOT 20,
	 * RECENTS_ROOT 21.
	 */
	public static enum FolderType {FOLDER, FAVOURITES_ROOT, RECENTS_ROOT};

}
