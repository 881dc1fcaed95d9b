/*
 * Fetches site information for one connection in the background and replaces the empty SiteInfo
 * with the one SpWebServiceUtil.getWeb() returns.
 */
package com.evravex.spconnect3;

public class SiteInfoTask extends BackgroundTask {
    public SiteConnection connection;
    public SiteInfo siteInfo = null;

    public SiteInfoTask(SiteConnection connection2) {
        connection = connection2;
        // Callers get an empty SiteInfo rather than null before run() has finished.
        siteInfo = new SiteInfo();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void run() {
        siteInfo = SpWebServiceUtil.getWeb(connection);
    }
}
