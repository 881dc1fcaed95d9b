package com.evravex.spconnect3;

/**
 * Loads site results with the given credentials; read result2 only after run has finished.
 */
public class SiteAuthTask extends BackgroundTask {

    private SiteConnection site;

    public SiteResultBase result2;

    private String username;
    private String password;

    public SiteAuthTask(SiteConnection s, String username, String password) {
        site = s;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        result2 = SpWebServiceUtil.undoCheckOut(site, username, password);
    }
}
