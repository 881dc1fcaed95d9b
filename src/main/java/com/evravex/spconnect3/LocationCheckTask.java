package com.evravex.spconnect3;

/**
 * Asks the server where an item lives: result holds the ids of its list and item ("ListID",
 * "ItemID"), empty when the URL is not found. Status 2 marks failure.
 */
public class LocationCheckTask extends BackgroundTask {

    private SiteConnection site;
    private String siteUrl;
    private String itemUrl;

    public LocationCheckTask(SiteConnection site, String siteUrl, String itemUrl) {
        this.site = site;
        this.siteUrl = siteUrl;
        this.itemUrl = itemUrl;
    }

    @Override
    public void run() {
        try {
            // Any exception ends here rather than escaping the task's thread.
            result = SpWebServiceUtil.getUrlSegments(site, siteUrl, itemUrl);
        } catch (Exception ex) {
            // Status 2 is what callers check for failure; result is left as it was before the
            // call.
            status = 2;
            ex.printStackTrace();
        }
    }
}
