package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on the site contents: a list or library opens, a sub-site opens its own contents.
 * Section header rows do nothing.
 */
class SiteItemClickListener implements AdapterView.OnItemClickListener {

    final SiteContentsFragment owner;

    SiteItemClickListener(SiteContentsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the adapter, so positions count the section header rows too, and those
        // rows match neither type.
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof ListInfo) {
            // In mode 2 the rows are picked with their check boxes
            if (owner.mode != 2)
                owner.openList((ListInfo) item);
        } else if (item instanceof SubWeb) {
            // The sub-site gets the same arguments and result target the site list gave this one
            Bundle args = new Bundle();
            // Every argument of this screen is repeated here. Dropping one would lose it in all
            // deeper sub-sites.
            args.putInt("view_page_index", owner.pageIndex);
            args.putInt("mode", owner.mode);
            args.putParcelableArrayList("CopyToUri", owner.copyToUris);
            args.putParcelable("Site", owner.site);
            args.putParcelable("SPSite", (SubWeb) item);
            args.putParcelable("node_container", owner.nodeContainer);
            owner.startFragment(owner.getTargetFragment(), SiteContentsFragment.class.getName(), args);
        }
    }
}
