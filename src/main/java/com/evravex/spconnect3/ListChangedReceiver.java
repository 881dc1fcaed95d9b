/*
 * Reloads a DocumentFragment's items when a broadcast reports a change to the list it shows. Both
 * SiteId and ListId must match, with ListId compared against the list's rootFolder.
 */
package com.evravex.spconnect3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.commons.lang3.StringUtils;

class ListChangedReceiver extends BroadcastReceiver {
	final DocumentFragment owner;
	
	ListChangedReceiver (DocumentFragment documentFragment) {
		this.owner = documentFragment;
	}
	
	@Override
	public void onReceive (Context context, Intent intent) {
		// A missing SiteId reads as -1 and a missing ListId as null; StringUtils.equals treats two
		// nulls as equal.
		int siteId = intent.getIntExtra("SiteId", -1);
		String listId = intent.getStringExtra("ListId");
		if (siteId == owner.site.id 
				&& StringUtils.equals(listId, owner.spList.rootFolder)) {
			owner.loadItems(false);
		}
	}
}
