package com.evravex.spconnect3;

/**
 * Deletes a list item, or a file or folder when its server URL is given; read response only after
 * run has finished.
 */
public class DeleteResult extends BackgroundTask {

    private SiteConnection site;
    private String listName;
    private String listUrl;
    private String serverFileRef;
    private String itemId;

    /**
     * Null until run has assigned it.
     */
    public ResultData response;

    /**
     * The arguments are stored unchecked and passed unchanged to SpWebServiceUtil.deleteListItem
     * in run.
     */
    public DeleteResult(SiteConnection site, String listName, String listUrl, String serverFileRef, String itemId) {
        this.site = site;
        this.listName = listName;
        this.listUrl = listUrl;
        this.serverFileRef = serverFileRef;
        this.itemId = itemId;
    }

    @Override
    public void run() {
        // resultCode 0 means the server deleted the item.
        response = SpWebServiceUtil.deleteListItem(site, listName, listUrl, serverFileRef, itemId);
    }
}
