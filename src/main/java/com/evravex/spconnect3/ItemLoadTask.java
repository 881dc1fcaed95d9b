/*
 * Loads one list item together with what is needed to show it. It resolves the list and item IDs,
 * finds the list's ListInfo in the caller's shared itemCache, in the list XML stored in ListTable,
 * or from the service, then gets the list's content types from ContentTypeDao or the service.
 * Finally it requests the item's fields in groups and merges them into headerItem. The caller
 * reads cachedItem, items and headerItem afterwards; any failure sets status to 2.
 */
package com.evravex.spconnect3;

import org.apache.commons.lang3.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemLoadTask extends BackgroundTask {
    private SiteConnection site;
    private HashMap<String, ListInfo> itemCache;
    private String queryPath;
    public SearchResultItem parentItem;
    public ListInfo cachedItem;
    public ListItem headerItem;
    public ArrayList<ContentType> items;
    public boolean useCache;
    private boolean fetchFromServer;
    public Object defaultListId, defaultItemId;

    public ItemLoadTask(SiteConnection site, String queryPath, SearchResultItem parentItem, HashMap<String, ListInfo> itemCache, ArrayList<ContentType> items, boolean useCache, boolean fetchFromServer, Object defaultListId, Object defaultItemId) {
        this.site = site;
        this.queryPath = queryPath;
        this.parentItem = parentItem;
        this.items = items;
        this.itemCache = itemCache;
        this.useCache = useCache;
        this.fetchFromServer = fetchFromServer;
        this.defaultListId = defaultListId;
        this.defaultItemId = defaultItemId;
        this.headerItem = null;
    }

    /**
     * Copies every field value of item into mergedItem, so for a key present in both the later
     * item wins; nothing happens when either item is null.
     */
    private void mergeItems(ListItem mergedItem, ListItem item) {
        if (mergedItem != null) {
                if (item != null) {
                    for (Map.Entry<String, FieldValue> pair : item.fieldValues.entrySet()) {
                        String key = pair.getKey();
                        FieldValue value = pair.getValue();

                        mergedItem.fieldValues.put(key, value);
                    }
                }
        }
    }

    public void run() {
        try {
            // Without useCache, queryPath itself is handed to getUrlSegments as the item XML; with
            // it, the XML is read from the item stream for parentItem.path, so parentItem must be
            // non-null in both cases.
            String itemXml = queryPath;
            if (useCache) {
                InputStream is = SpWebServiceUtil.openItemStream(site, queryPath, parentItem.path);
                itemXml = FileUtils.readStream(is);
            }
            String listId = null;
            String itemId = null;
            HashMap<String, String> listAndItemIds = SpWebServiceUtil.getUrlSegments(site, itemXml, parentItem.path);
            listId = listAndItemIds.get("ListID");
            itemId = listAndItemIds.get("ItemID");
            // An empty or missing ListID or ItemID segment falls back to the IDs already held by
            // parentItem.
            if (StringUtils.isEmpty(listId)) {
                listId = parentItem.listId;
            }
            if (StringUtils.isEmpty(itemId)) {
                itemId = parentItem.owsId;
            }

            // itemCache is owned by the caller and shared across tasks, so a hit here skips both
            // the local table and the service request.
            this.cachedItem = itemCache.get(listId);
            if (this.cachedItem == null) {
                ListTable listTable = ListTable.getInstance();

                // When fetchFromServer is set, the list XML saved for this site and list is parsed
                // first; an empty or absent XML falls through to the service call below.
                if (fetchFromServer) {
                    String listXml = listTable.getListXml(site.id, listId);
                    if (StringUtils.length(listXml) > 0) {
                        cachedItem = ListInfo.findFirst(site, queryPath, listXml);
                    }
                }

                if (cachedItem == null) {
                    // A list fetched from the service is added to the shared cache under its
                    // rootFolder value.
                    cachedItem = SpWebServiceUtil.getList(site, itemXml, listId);
                    if (cachedItem != null) {
                        itemCache.put(cachedItem.rootFolder, cachedItem);
                    }
                }
            }

            // Content types passed in by the caller are reused as they are and not looked up
            // again.
            if (items == null) {
                boolean gotItem = false;

                if (fetchFromServer) {
                        items = ContentTypeDao.getInstance().getContentTypes(listId);
                        if (items != null && items.size() > 0) {
                            gotItem = true;
                        }
                }

                // The service is asked only when the local lookup was skipped or came back empty,
                // and its result is saved back only when fetchFromServer is set and at least one
                // content type came back.
                if (!gotItem) {
                    items = SpWebServiceUtil.getAllContentTypes(site, listId, queryPath, true);

                    if (fetchFromServer && items != null && items.size() > 0) {
                        ContentTypeDao.getInstance().replaceContentTypes(listId, items);
                    }
                }
            }

            // Needs at least one content type. buildFieldGroups splits their fields into groups,
            // and each group costs one getItemById request: the first result becomes headerItem
            // and later ones are merged into it. For example, three groups give three requests,
            // with the fields from groups 1 and 2 copied onto the item from group 0.
            if (headerItem == null && items != null && items.size() > 0) {
                try {
                    List<ListItem> listItems = new ArrayList<ListItem>();
                    List<List<String>> fieldGroups = DocumentUtils.buildFieldGroups(items);

                    for (int i = 0; i < fieldGroups.size(); i++) {
                        List<String> fieldList = fieldGroups.get(i);
                        if (i == 0) {
                            headerItem = SpWebServiceUtil.getItemById(site, listId, queryPath, fieldList, itemId, items);
                        } else {
                            ListItem item = SpWebServiceUtil.getItemById(site, listId, queryPath, fieldList, itemId, items);
                            mergeItems(headerItem, item);
                        }
                    }
                }
                catch (Exception ex) {
                    status = 2;
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            status = 2;
            ex.printStackTrace();
        }
    }
}
