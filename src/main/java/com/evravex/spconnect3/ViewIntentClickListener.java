/*
 * Opens the tapped video in an app that handles a view intent for its URI. The position indexes
 * fragment.videos directly, so that array must follow the row order.
 */
package com.evravex.spconnect3;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class ViewIntentClickListener implements AdapterView.OnItemClickListener {
    final SyncVideosFragment fragment;

    ViewIntentClickListener(SyncVideosFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent viewIntent = new Intent("android.intent.action.VIEW", fragment.videos[position].uri);
        fragment.startActivity(viewIntent);
    }
}
