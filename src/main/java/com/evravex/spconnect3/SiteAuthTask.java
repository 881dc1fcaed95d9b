package com.evravex.spconnect3;

/**
 * Undoes the check-out of the file at the given URL; read result only after run has finished.
 */
public class SiteAuthTask extends BackgroundTask {

    private SiteConnection site;

    public SiteResultBase result;

    private String username;
    private String password;

    public SiteAuthTask(SiteConnection s, String username, String password) {
        site = s;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        result = SpWebServiceUtil.undoCheckOut(site, username, password);
    }
}
