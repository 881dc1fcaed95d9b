package com.evravex.spconnect3.search;

import com.evravex.spconnect3.SearchResultItem;
import com.evravex.spconnect3.SettingsHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a search call: the items found and, in call, the status of the call.
 */
public class SearchResult extends SettingsHolder {
	/**
	 * Starts empty rather than null, so a search with no hits still yields a list to iterate.
	 */
	public List<SearchResultItem> _SearchResultItems = new ArrayList<SearchResultItem>();
}
