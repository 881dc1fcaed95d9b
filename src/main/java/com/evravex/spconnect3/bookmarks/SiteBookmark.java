/*
 * Bookmark tied to a site, adding the site id and URL that BookmarkStore keeps in the SiteId and
 * SiteURL columns; toString wraps the base form, e.g. "((Docs), 3, null)".
 */
package com.evravex.spconnect3.bookmarks;

public class SiteBookmark extends AbstractBookmark {

    public int siteId;
    public String siteUrl;

    public SiteBookmark(int itemId, String title, String icon,
                    int siteId, String siteUrl, int parentId) {
            super(itemId, title, icon, parentId);
            this.siteId = siteId;
            this.siteUrl = siteUrl;
    }

    @Override
    public String toString() {
            return "(" + super.toString() + ", " + siteId + ", " + siteUrl + ")";
    }

}
