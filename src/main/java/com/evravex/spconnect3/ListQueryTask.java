package com.evravex.spconnect3;

import com.evravex.spconnect3.bookmarks.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Second step of opening a file bookmark, once the list's content types are known: fetches the
 * list item the bookmark points at (its item id) with the fields of those content types, one
 * request per field group, the later groups merged into the first. Status 2 marks failure or no
 * item found.
 */
public class ListQueryTask extends BackgroundTask {
    public SiteConnection site;
    public String siteUrl;
    public String listId;
    public String listTitle;
    public ArrayList<ContentType> contentTypes;
    public boolean useCache;
    public FileItem tag;
    public ListItem result;

    public ListQueryTask(SiteConnection site, String siteUrl, String listId, String listTitle,
                         ArrayList<ContentType> contentTypes, boolean useCache, FileItem tag) {
        this.site = site;
        this.siteUrl = siteUrl;
        this.listId = listId;
        this.listTitle = listTitle;
        this.contentTypes = contentTypes;
        this.useCache = useCache;
        this.tag = tag;
    }

    public void run() {
        try {
            // With no field groups no request is made, result stays null and status becomes 2.
            List<List<String>> fieldGroups = DocumentUtils.buildFieldGroups(contentTypes);

            for (int i = 0; i < fieldGroups.size(); i++) {
                // tag.url identifies the item, so tag must not be null.
                ListItem item = SpWebServiceUtil.getItemById(site, listId, siteUrl, fieldGroups.get(i), tag.url, contentTypes);
                // The first group's item is the base. If it is null, later groups are still
                // fetched but dropped.
                if (i == 0) {
                    result = item;
                } else if (result != null && item != null) {
                    // For a field present in more than one group, the later group's value wins.
                    result.fieldValues.putAll(item.fieldValues);
                }
            }

            if (result == null) {
                status = 2;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            status = 2;
        }
    }
}
