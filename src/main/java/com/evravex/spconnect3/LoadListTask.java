package com.evravex.spconnect3;

/**
 * Background task that loads a list through the web service and leaves the outcome in result.
 */
public class LoadListTask extends BackgroundTask {

    private SiteConnection siteConnection;
    private String listName;
    private String listUrl;
    private String query;

    public ServiceResult result;

    public String viewName;

    public LoadListTask(SiteConnection siteConnection,
                        String listName,
                        String listUrl,
                        String query,
                        String viewName) {
        this.siteConnection = siteConnection;
        this.listName = listName;
        this.listUrl = listUrl;
        this.query = query;
        this.viewName = viewName;
    }

    @Override
    public void run() {
        try {
            result = SpWebServiceUtil.createFolder(siteConnection, listName, listUrl, query, viewName);
        } catch (Exception ex) {
            // Status 2 flags the failure; result then stays at its previous value, null unless
            // it was set before.
            status = 2;
            ex.printStackTrace();
        }
    }

}
