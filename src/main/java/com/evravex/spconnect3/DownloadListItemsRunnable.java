/*
 * Downloads the items of one list on a background thread. It sends one getListItems request per
 * field group and merges each later group's column values into the items of the first response.
 * The outcome is left in response, call and exception; status stays 1 unless a step fails, which
 * sets it to 2. When the list's template id is 106 and the last request ended with HTTP 500, the
 * whole sequence runs again in a second form. That form pulls recurring items out of the first
 * result, fetches them again and rebuilds their attachment lists from their master items.
 */
package com.evravex.spconnect3;

import android.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class DownloadListItemsRunnable extends BackgroundTask {
    /**
     * Holds the result of the most recent request and is replaced after each call, so after a
     * failure it describes the request that failed.
     */
    public ServiceResult call;
    /**
     * Items from the first group's request, which later groups are merged into; stays null until
     * run has made that request.
     */
    public SiteListing response;
    /**
     * Set only when run catches an exception; the same object is also placed in call.exception.
     */
    public Exception exception;

    protected ListInfo listInfo;

    protected SiteConnection connection;
    protected String webUrl;
    protected String listName;
    protected String rootFolder;
    protected int templateId;

    public ArrayList<ContentType> fields;
    public ViewInfo options;

    protected String query;
    protected int maxItems;
    public LocalDateTime fromDate;
    public boolean includeFolders;
    public boolean includeHidden;
    public String viewXml;

    /**
     * fields may be null, in which case run loads them before any request. includeHidden, taken
     * from orderMatters, is passed unchanged to every getListItems call.
     */
    public DownloadListItemsRunnable(ListInfo listInfo, String listName, LocalDateTime fromDate, int maxItems, String query, ArrayList<ContentType> fields, ViewInfo options, boolean first, boolean orderMatters, String viewXml)
    {
        this.listInfo = listInfo;
        this.connection = listInfo.connection;
        this.webUrl = listInfo.webUrl;
        this.rootFolder = listInfo.rootFolder;
        this.templateId = listInfo.templateId;
        this.listName = listName;

        this.response = null;
        this.call = new ServiceResult();

        this.fromDate = fromDate;
        this.maxItems = maxItems;
        this.query = query;
        this.fields = fields;
        this.options = options;

        this.includeFolders = first;
        this.includeHidden = orderMatters;

        this.viewXml = viewXml;

        this.status = 1;
    }

    /**
     * Copies every field value of each item in r2 onto the item in response whose itemId matches,
     * ignoring case, and overwrites values stored under the same key. Items of r2 with no match
     * are dropped, and only the first match receives values. Example: an existing item "12"
     * holding Title and a new item "12" holding Modified leave the existing item holding both.
     * Nothing happens if either listing or its item list is null.
     */
    private void mergeResponse(SiteListing r2)
    {
        if (this.response == null || this.response.items == null || r2 == null || r2.items == null)
            return;

        for (final ListItem newItem: r2.items) {
            for (final ListItem existingItem: this.response.items) {
                if (StringUtils.equalsIgnoreCase(existingItem.itemId, newItem.itemId)) {
                    for (Map.Entry<String, FieldValue> kvp : newItem.fieldValues.entrySet()) {
                        String k = kvp.getKey();
                        FieldValue fldVal = kvp.getValue();
                        existingItem.fieldValues.put(k, fldVal);
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void run()
    {
        try {
            // A null field list is filled from ListInfo.getFields; an empty one ends the task with
            // status 2 before any request is sent.
            if (this.fields == null)
                this.fields = ListInfo.getFields(this.connection, this.rootFolder, this.webUrl, false);
            if (this.fields == null || this.fields.size() == 0) {
                this.status = 2;
                return;
            }

            List<List<String>> fieldGroups = DocumentUtils.buildFieldGroups(this.fields);

            for (int i = 0; i < fieldGroups.size(); i++) {
                List<String> fieldList = fieldGroups.get(i);
                if (i == 0) {
                    Log.v("DownloadListItemsRunnable", "Invoking first request.");
                    // Only the first request's listing is kept as response, so it fixes which
                    // items exist; later groups can only add values to those items.
                    ListItemsCall state = SpWebServiceUtil.getListItems(this.listInfo.connection, this.listInfo.rootFolder, this.listInfo.templateId, this.listInfo.webUrl, this.listName, fieldList, this.fromDate, this.maxItems, this.query, this.fields, null, this.options, true, true, this.includeHidden, this.viewXml);
                    this.response = state.parseResult;
                    this.call = state.call;
                    if (!this.call.isSuccessful()) {
                        if (this.call.soapFault != null) {
                            String errorMessage = this.call.soapFault.faultString;
                        }
                        this.status = 2;
                        // Breaking here keeps the failing ServiceResult in call, which the HTTP
                        // 500 check below reads.
                        break;
                    }
                } else {
                    Log.v("DownloadListItemsRunnable", "Invoking request " + (i + 1));
                    // Later requests pass false instead of true as the first flag, and their
                    // results are merged rather than kept.
                    ListItemsCall state = SpWebServiceUtil.getListItems(this.listInfo.connection, this.listInfo.rootFolder, this.listInfo.templateId, this.listInfo.webUrl, this.listName, fieldList, this.fromDate, this.maxItems, this.query, this.fields, null, this.options, false, true, this.includeHidden, this.viewXml);
                    this.call = state.call;
                    if (!this.call.isSuccessful()) {
                        this.status = 2;
                        break;
                    } else {
                        this.mergeResponse(state.parseResult);
                    }
                }
            }

            // Reads whatever result the loop left in call, so a 500 on the request that stopped
            // the loop, even the first one, sends a list with template id 106 into this second
            // pass, which resets status to 1.
            if (this.listInfo.templateId == 106 && this.call.response != null && this.call.response.getStatusLine().getStatusCode() == 500) {
                this.status = 1;
                final List<String> requiredFields = Arrays.asList("ID", "UniqueId", "ContentTypeId", "ContentType", "Title", "Attachments", "MasterSeriesItemID");

                for (int i = 0; i < fieldGroups.size(); i++) {
                    List<String> fieldList = fieldGroups.get(i);
                    if (i == 0) {
                        // Unlike the main loop, this first request passes false as the second
                        // flag; any failure in this pass ends run at once with status 2.
                        ListItemsCall state = SpWebServiceUtil.getListItems(this.listInfo.connection, this.listInfo.rootFolder, this.listInfo.templateId, this.listInfo.webUrl, this.listName, fieldList, this.fromDate, this.maxItems, this.query, this.fields, null, this.options, true, false, this.includeHidden, this.viewXml);
                        this.response = state.parseResult;
                        this.call = state.call;
                        if (!this.call.isSuccessful()) {
                            if (this.call.soapFault != null) {
                                String errorMessage = this.call.soapFault.faultString;
                            }
                            this.status = 2;
                            return;
                        }

                        // recurrenceMap keys recurring items by itemId and uniqueMap keys them by
                        // uniqueId, so each later instance can be matched to its removed copy and
                        // then to its master.
                        Map<String, ListItem> recurrenceMap = new HashMap<String, ListItem>();
                        Map<String, ListItem> uniqueMap = new HashMap<String, ListItem>();
                        if (this.response != null && this.response.items != null) {
                            // An explicit iterator lets recurring items be removed from response
                            // during the scan without a ConcurrentModificationException.
                            for (Iterator<ListItem> iterator = this.response.items.iterator(); iterator.hasNext();) {
                                final ListItem item = iterator.next();
                                if (item.recurring) {
                                    recurrenceMap.put(item.itemId, item);
                                    uniqueMap.put(item.uniqueId, item);
                                    iterator.remove();
                                }
                            }
                        }

                        // Repeats the same field list with the flags the main loop uses for later
                        // groups; only the recurring items of this result are used.
                        state = SpWebServiceUtil.getListItems(this.listInfo.connection, this.listInfo.rootFolder, this.listInfo.templateId, this.listInfo.webUrl, this.listName, fieldList, this.fromDate, this.maxItems, this.query, this.fields, null, this.options, false, true, this.includeHidden, this.viewXml);
                        this.call = state.call;
                        if (!this.call.isSuccessful()) {
                            if (this.call.soapFault != null) {
                                String errorMessage = this.call.soapFault.faultString;
                            }
                            this.status = 2;
                            return;
                        }

                        // Each recurring item from the second result is appended to response in
                        // place of the copy removed above; non-recurring items of this result are
                        // ignored.
                        for (ListItem rec : state.parseResult.items) {
                            if (rec.recurring) {
                                ListItem rec2 = uniqueMap.get(rec.uniqueId);
                                if (rec2 != null) {
                                    // When the stored copy names a recurrenceId, the master is
                                    // looked up by that id. On a miss it is fetched from the
                                    // server and cached in both maps, so other instances of the
                                    // same series reuse it.
                                    if (!StringUtils.isEmpty(rec2.recurrenceId)) {
                                        ListItem rec3 = recurrenceMap.get(rec2.recurrenceId);
                                        if (rec3 == null) {
                                            rec3 = SpWebServiceUtil.getItemById(this.connection, this.listInfo.rootFolder, this.listInfo.webUrl, requiredFields, rec2.recurrenceId, this.fields);
                                            if (rec3 != null) {
                                                recurrenceMap.put(rec3.itemId, rec3);
                                                uniqueMap.put(rec3.uniqueId, rec3);
                                            }
                                        }

                                        // Example: master attachments [a] and instance attachments
                                        // [b] give [a, b]; with no master, or a master without
                                        // attachments, the instance keeps its own list [b].
                                        if (rec3 != null && rec3.attachments != null) {
                                            rec.attachments = new ArrayList<String>(rec3.attachments);
                                            for (String attachment : rec2.attachments) {
                                                rec.attachments.add(attachment);
                                            }
                                        } else
                                            rec.attachments = rec2.attachments;
                                    } else
                                        rec.attachments = rec2.attachments;
                                }

                                this.response.items.add(rec);
                            }
                        }
                    } else {
                        final ListItemsCall state = SpWebServiceUtil.getListItems(this.listInfo.connection, this.listInfo.rootFolder, this.listInfo.templateId, this.listInfo.webUrl, this.listName, fieldList, this.fromDate, this.maxItems, this.query, this.fields, null, this.options, false, true, this.includeHidden, this.viewXml);
                        this.call = state.call;
                        if (!this.call.isSuccessful()) {
                            this.status = 2;
                            return;
                        } else {
                            this.mergeResponse(state.parseResult);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is stored both in call and in exception, and status is set to 2.
            ex.printStackTrace();
            this.call.exception = ex;
            this.exception = ex;
            this.status = 2;
        }
    }

}
