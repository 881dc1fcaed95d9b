/*
 * Holds a bookmark with a text label and no site. It matches other link bookmarks by that label
 * alone.
 */
package com.evravex.spconnect3.bookmarks;

public class LinkItem extends AbstractBookmark {

    public String label;

    public LinkItem(int id, String title, String icon, String label, int parentId) {
        super(id, title, icon, parentId);
        this.label = label;
    }

    @Override
    public boolean matchesNode(BookmarkNode node) {
        if (node instanceof LinkItem) {
            LinkItem item = (LinkItem) node;
            // Only the labels are compared, treating two null labels as equal. The id, title, icon
            // and parent play no part.
            return org.apache.commons.lang3.StringUtils.equals(label, item.label);
        } else
            return false;
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ", " + label + ")";
    }
}
