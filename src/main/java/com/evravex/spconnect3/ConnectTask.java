/*
 * Background task that renames a file through SpWebServiceUtil.renameFile for the given site,
 * passing the query path and the four string arguments through unchanged, and keeps the service
 * reply in result3 for the caller.
 */
package com.evravex.spconnect3;

public class ConnectTask extends BackgroundTask {
    private SiteConnection site;
    private String queryPath, arg1, arg2;
    public String arg3, arg4;
    public ServiceResult result3;

    public ConnectTask(SiteConnection site, String queryPath, String arg1, String arg2, String arg3, String arg4) {
        this.site = site;
        this.queryPath = queryPath;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
    }

    public void run() {
        try {
            result3 = SpWebServiceUtil.renameFile(site, queryPath, arg1, arg2, arg3, arg4);
        } catch (Exception ex) {
            // On any exception the task is marked failed with status 2, and result3 keeps its null
            // default because the assignment never completes.
            status = 2;
            ex.printStackTrace();
        }
    }
}
