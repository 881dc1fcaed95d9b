/*
 * Holds a site bookmark carrying a document url, a name and a count. It decides whether another
 * bookmark node refers to the same document, and it writes its state into a readable string.
 */
package com.evravex.spconnect3.bookmarks;

public class DocumentItem extends SiteBookmark {
    public String url;
    public String name;
    public int count;

    public DocumentItem(int id, String title, String icon, int siteId, String siteUrl, String name, String url, int count, int parentId) {
        super(id, title, icon, siteId, siteUrl, parentId);
        this.url = url;
        this.name = name;
        this.url = url;
        this.count = count;
    }

    @Override
    public boolean matchesNode(BookmarkNode node) {
        // A node matches only when it is also a DocumentItem with the same site id and count and
        // equal url and name. StringUtils.equals treats two nulls as equal.
        if (node instanceof DocumentItem) {
            DocumentItem item = (DocumentItem) node;
            return siteId == item.siteId && org.apache.commons.lang3.StringUtils.equals(url, item.url) && org.apache.commons.lang3.StringUtils.equals(name, item.name) && count == item.count;
        } else
            return false;
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ", " + url + ", " + name + ", " + count +")";
    }
}
