package com.evravex.spconnect3.bookmarks;

public class FileItem extends SiteBookmark {

    public String url;
    public String path;
    public String listId;

    public FileItem(int id, String title, String icon, int siteId, String siteUrl, String listId, String url, String path, int parentId) {
        super(id, title, icon, siteId, siteUrl, parentId);
        this.url = url;
        this.path = path;
        this.listId = listId;
    }

    @Override
    public boolean matchesNode(BookmarkNode node) {
        if (node instanceof FileItem) {
            FileItem item = (FileItem) node;
            // Two file bookmarks match only when they share the site id and both listId and url
            // agree; the id, title, icon and path play no part in the comparison.
            return siteId == item.siteId && org.apache.commons.lang3.StringUtils.equals(listId, item.listId) && org.apache.commons.lang3.StringUtils.equals(url, item.url);
        }
        else
            return false;
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ", " + listId + ", " + url + ")";
    }
}
