package com.evravex.spconnect3;

/**
 * Checks a file in with the given comment; read result only after run has finished.
 */
public class CheckInRequest extends BackgroundTask {

    private SiteConnection site;
    private String siteUrl;
    private String pageUrl;
    private String comment;

    /**
     * Null until run has completed; run assigns it with the server's answer.
     */
    public CheckedPosition result;

    /**
     * Only stores the arguments; the check-in is sent when run is called.
     */
    public CheckInRequest(SiteConnection site, String siteUrl, String pageUrl, String comment) {
        this.site = site;
        this.siteUrl = siteUrl;
        this.pageUrl = pageUrl;
        this.comment = comment;
    }

    @Override
    public void run() {
        // checkedPosition 1 means the server checked the file in.
        result = SpWebServiceUtil.checkInFile(site, siteUrl, pageUrl, comment);
    }
}
