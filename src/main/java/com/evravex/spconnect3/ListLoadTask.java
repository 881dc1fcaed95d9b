/*
 * Loads everything needed to show one list: its title and fields, its content types and its views.
 * Each stage follows the same pattern: when useCache is set it reads the local store first and
 * falls back to the service only on a miss, saving non-empty service results back. Results land in
 * public fields. status starts at 1 and becomes 2 on an exception, which is also kept in error, or
 * when no content types or views were found.
 */
package com.evravex.spconnect3;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ListLoadTask  extends BackgroundTask {
    public SiteConnection site;
    public String queryPath, listId;
    public String title;
    public List<CategoryField> fields;
    public ArrayList<ViewInfo> results;
    public ArrayList<ContentType> items;
    public Exception error;
    public boolean useCache;
    public Object tag;

    public ListLoadTask(SiteConnection site, String queryPath, String listId, boolean useCache) {
        this(site, queryPath, listId, useCache, null);
    }

    /**
     * tag is only carried along so the caller can tell tasks apart; status is preset to 1 so that
     * only the failure paths need to change it.
     */
    public ListLoadTask(SiteConnection site, String queryPath, String listId, boolean useCache, Object tag) {
        this.site = site;
        this.queryPath = queryPath;
        this.listId = listId;
        this.useCache = useCache;
        this.tag = tag;
        this.fields = new ArrayList<CategoryField>();
        this.status = 1;
    }

    /**
     * Makes one getView request per view name and drops hidden views and those that require client
     * integration; a null name list yields an empty result. Five names with one hidden view mean
     * five requests and four views returned.
     */
    public ArrayList<ViewInfo> loadFilteredItems() throws Exception {
        ArrayList<ViewInfo> views = new ArrayList<ViewInfo>();

        List<String> viewNames = SpWebServiceUtil.getViewNames(site, listId, queryPath);
        if (viewNames != null) {
            for (int i = 0; i < viewNames.size(); i++) {
                ViewInfo view = SpWebServiceUtil.getView(site, listId, viewNames.get(i), queryPath);
                if (view.isHidden || view.requiresClientIntegration) {
                    continue;
                }
                views.add(view);
            }
        }

        return views;
    }

    public void run() {
        String xml = null;
        Object[] listXmlResults;
        try {
            boolean gotItem = false;
            ListTable listTable = ListTable.getInstance();
            // The cached XML parses to {title, fields}, while the service call at 315 returns
            // {xml, title, fields}, so the array offsets differ by one between the two branches.
            if (useCache && StringUtils.length(xml = listTable.getListXml(site.id, listId)) > 0) {
                listXmlResults = ListInfo.parseListXml(xml);
                title = (String)listXmlResults[0];
                fields = (List<CategoryField>)listXmlResults[1];
                gotItem = true;
            }

            if (!gotItem) {
                listXmlResults = SpWebServiceUtil.getListDetails(site, queryPath, listId);
                xml = (String)listXmlResults[0];
                title = (String)listXmlResults[1];
                fields = (List<CategoryField>)listXmlResults[2];

                // Service XML is stored only when it produced a non-empty title.
                if (useCache && StringUtils.length(title) > 0) {
                    listTable.saveListXml(xml, site.id, listId);
                }
            }

            // The flag is reset before each stage so a hit in one stage cannot skip the service
            // call of the next.
            gotItem = false;

            if (useCache) {
                items = ContentTypeDao.getInstance().getContentTypes(listId);
                if (items != null && items.size() > 0) {
                    gotItem = true;
                }
            }

            if (!gotItem) {
                items = SpWebServiceUtil.getAllContentTypes(site, listId, queryPath, true);

                if (useCache && items != null && items.size() > 0) {
                    ContentTypeDao.getInstance().replaceContentTypes(listId, items);
                }
            }

            gotItem = false;

            if (useCache) {
                results = ViewInfo.loadViews(site.id, listId);
                if (results != null && results.size() > 0) {
                    gotItem = true;
                }
            }

            if (!gotItem) {
                results = loadFilteredItems();

                if (useCache && results != null && results.size() > 0) {
                    ViewTable.getInstance().saveViews(results, site.id, listId);
                }
            }

            // Empty or missing content types or views count as failure even without an exception,
            // though title and fields stay set.
            if (items == null || items.size() <= 0 || results == null || results.size() <= 0) {
                status = 2;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            status = 2;
            error = ex;
        }
    }
}
