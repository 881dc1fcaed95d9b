/*
 * Holds one search result as two lists, ListInfo entries and SubWeb entries, stored exactly as
 * given.
 */
package com.evravex.spconnect3;

import java.util.List;

public class SearchResults {
    public List<ListInfo> primaryItems;
    public List<SubWeb> secondaryItems;

    public SearchResults(List<ListInfo> lists, List<SubWeb> webs) {
        primaryItems = lists;
        secondaryItems = webs;
    }
}
