package com.evravex.spconnect3;

import java.util.List;

/**
 * Holds lists in primaryItems and sub-webs in secondaryItems.
 */
public class SearchResults {
    public List<ListInfo> primaryItems;
    public List<SubWeb> secondaryItems;

    public SearchResults(List<ListInfo> items1, List<SubWeb> items2) {
        primaryItems = items1;
        secondaryItems = items2;
    }
}
