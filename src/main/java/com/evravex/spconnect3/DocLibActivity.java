/*
 * Screen that reads a site connection, site URL, list and folder URL from the intent that started
 * it and keeps them in fields. When state is saved, it records the action bar's selected
 * navigation index under "tab".
 */
package com.evravex.spconnect3;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class DocLibActivity extends BaseActivity implements MarkerInterface {
	
	private ArrayList<ContentType> contentTypes = null;
	
	private String siteUrl;
	private ListInfo spList;
	private String folderUrl;
	
	private static boolean activityReady;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v("DocLibActivity", "onCreate()");
		
		activityReady = false;
		
		Intent intent = getIntent();
		// Extras are read in order, and reading stops at the first missing one among Site, SiteUrl
		// and SPList, which leaves the later fields null; FolderUrl alone may be null.
		if (intent != null) {
			session = intent.getParcelableExtra("Site");
			if (session == null) {
				return;
			}
			siteUrl = intent.getStringExtra("SiteUrl");
			if (siteUrl == null) {
				return;
			}
			spList = intent.getParcelableExtra("SPList");
			if (spList == null) {
				return;
			}
			folderUrl = intent.getStringExtra("FolderUrl");

			Bundle data = new Bundle();
			data.putParcelable("Site", session);
			data.putString("SiteUrl", siteUrl);
			data.putParcelable("SPList", spList);
			data.putString("FolderUrl", folderUrl);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// getActionBar() must return a non-null action bar at this point, or this line throws
		// NullPointerException.
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
