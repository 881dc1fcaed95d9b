package com.evravex.spconnect3;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView client of the page viewer: signs in with the site's account when the server asks, and
 * shows the page title once a page has loaded.
 */
class PageWebViewClient extends WebViewClient {
	final WebFragment owner;

	PageWebViewClient(WebFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		SiteConnection site = owner.site;
		// A page with no site (a web link bookmark) has no account to sign in with.
		if (site == null) {
			// The default handling cancels the request, so the page shows the server's refusal.
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			return;
		}
		// Integrated sign-in takes the domain account as domain, backslash, user name.
		String username = org.apache.commons.lang3.StringUtils.isEmpty(site.domain) ? site.username : site.domain + "\\" + site.username;
		handler.proceed(username, site.password);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// A page can finish loading after the fragment is detached; without an activity there is
		// no action bar to update.
		if (owner.getActivity() != null) {
			owner.setupActionBar();
		}
	}
}
