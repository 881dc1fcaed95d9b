/*
 * Watches a login WebView for the FedAuth cookie. At the start of each page it reads the cookies
 * for the site URL. Once FedAuth is present, it returns the parsed cookies as the "cookies" intent
 * extra with RESULT_OK and finishes the login activity.
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

class OAuthWebViewClient extends WebViewClient
{
	final OAuthLogin login;

	OAuthWebViewClient(OAuthLogin loginA)
	{
		super();
		this.login = loginA;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);

		// cookiesFound makes this block run at most once, so setResult and finish are not repeated
		// for pages that start later.
		if (!this.login.cookiesFound) {
			CookieManager mgr = CookieManager.getInstance();
			String cookieValues = mgr.getCookie(this.login.site.url);
			HashMap<String, String> cookies = FileUtils.parseCookies(cookieValues);

			if (cookies.containsKey("FedAuth")) {
				this.login.cookiesFound = true;
				Intent intent = this.login.getIntent();
				intent.putExtra("cookies", cookies);
				this.login.setResult(Activity.RESULT_OK, intent);
				this.login.finish();
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Once cookies are found, returning true stops the WebView from loading any further URL
		// while the activity closes.
		if (this.login.cookiesFound)
			return true;

		return super.shouldOverrideUrlLoading(view, url);
	}

}
