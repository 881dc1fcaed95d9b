/*
 * Mutable holder whose fields all start non-null: empty title and path, false flags, and empty
 * lists of ListItems and file names.
 */
package com.evravex.spconnect3;

import java.util.ArrayList;
import java.util.List;

public class SiteListing {
	public String title = "";
	public boolean expanded = false;
	public String path = "";
	public List<ListItem> items = new ArrayList<ListItem>();
	public boolean checked = false;
	public List<String> fileNames = new ArrayList<String>();
}
