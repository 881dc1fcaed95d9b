/*
 * Drives a login page in a WebView. After each page finishes, it fills the user name and password
 * inputs by script. As each page starts, it checks the URL's cookies for an EdgeAccessCookie. Once
 * that cookie shows up, the owning fragment is marked loaded, loading stops, the cookies go to the
 * login listener after a short delay, and the fragment goes back. The fragment's loaded flag gates
 * all three steps: once it is set there is no autofill and no cookie check, and the view loads no
 * further URLs.
 */
package com.evravex.spconnect3;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;

class EdgeAccessWebViewClient extends WebViewClient {
	final ProxyLoginFragment owner;

	EdgeAccessWebViewClient(ProxyLoginFragment proxyLoginFragment) {
		owner = proxyLoginFragment;
	}

	@Override
	@TargetApi(19)
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// A pending failure flag is cleared and dismissFragment(1) is called once a page finishes;
		// the same happens in onPageStarted when the cookie is found.
		if (owner.failed) {
			owner.failed = false;
			owner.dismissFragment(1);
		}

		if (!owner.loaded) {

			String userNameInputId = ProxyLoginFragment.userNameInputId;

			String passwordInputId = ProxyLoginFragment.passwordInputId;

			String username = owner.site.username;
			String domain = owner.site.domain;
			String password = owner.site.password;

			boolean hasLoginDetails = false;

			StringBuffer data = new StringBuffer();

			data.append("javascript:");

			// fill in user name and password fields
			if (StringUtils.length(username) > 0) {
				hasLoginDetails = true;

				// add domain to username
				String userString = domain;

				if (StringUtils.length(userString) > 0)
					userString = userString + "\\" + username;
				else
					userString = username;

				// Escaping for ECMAScript keeps a quote or backslash in the value from ending the
				// single-quoted JavaScript string literal.
				userString = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(userString);
				data.append("document.getElementById('" + userNameInputId
						+ "').value = '" + userString + "';");

				// The password is filled only inside the user-name branch, so a password alone is
				// never written.
				if (StringUtils.length(password) > 0) {

					password = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(password);
					data.append("document.getElementById('" + passwordInputId
							+ "').value = '" + password + "';");
				}
			}

			if (hasLoginDetails) {

				// evaluateJavascript exists from API 19; older versions run the same javascript:
				// URL through loadUrl.
				if (Build.VERSION.SDK_INT >= 19) {
					view.evaluateJavascript(data.toString(),
							new EmptyValueCallback(this));
				} else {
					view.loadUrl(data.toString());
				}
			}

		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		try {
			if (!owner.loaded) {
				CookieManager cookieManager = CookieManager.getInstance();
				String cookies = cookieManager.getCookie(url);

				HashMap cookieList = FileUtils.parseCookies(cookies);

				String edgeAccessCookieKey = "EdgeAccessCookie";

				// Only the presence of the key matters here; the whole parsed cookie map is handed
				// to the listener.
				if (cookieList.containsKey(edgeAccessCookieKey)) {

					owner.loaded = true;

					// Stops loading the page that carried the cookie, since the login has now
					// succeeded.
					view.stopLoading();

					if (owner.failed) {
						owner.failed = false;
						owner.dismissFragment(1);
					}

					if (owner.loginListener != null)
						// run on thread
						owner.webView.postDelayed(new CookieCallbackRunnable(this, cookieList), 100);

					owner.goBack();

				}
			}
		} catch (Exception x) {
		}

	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {

		// Returning true once loaded stops the WebView from loading any further URL.
		if (owner.loaded) {

			return true;

		} else {

			return false;
		}
	}

}
