/*
 * Holds a plain site bookmark with no fields of its own. Any two SimpleItem nodes with the same
 * site id count as a match, whatever their title, icon or id.
 */
package com.evravex.spconnect3.bookmarks;

public class SimpleItem extends SiteBookmark {

    public SimpleItem(int id, String title, String icon, int siteId, String siteUrl, int parentId) {
        super(id, title, icon, siteId, siteUrl, parentId);
    }

    @Override
    public boolean matchesNode(BookmarkNode node) {
        if (node instanceof SimpleItem) {
            SimpleItem item = (SimpleItem) node;
            return siteId == item.siteId;
        } else
            return false;
    }

}
