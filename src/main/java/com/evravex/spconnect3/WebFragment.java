package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;

import java.net.URLDecoder;

/**
 * Shows a web page of the site (a .aspx document, a link) in a WebView that carries the site's
 * session: the cookies of its HTTP session, and its account for servers that ask for integrated
 * sign-in. Back goes back inside the page history before leaving the screen.
 */
public class WebFragment extends BaseFragment2 implements View.OnKeyListener {

	WebView webView;
	SiteConnection site;
	String pageUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		site = getArguments().getParcelable("Site");
		pageUrl = getArguments().getString("ows_EncodedAbsUrl");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The WebView is built in code, so each onCreateView makes a new one and starts with an
		// empty page history.
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.setWebViewClient(new PageWebViewClient(this));
		webView.setFocusableInTouchMode(true);
		webView.setOnKeyListener(this);

		// The page is asked for with the cookies the site's session holds (forms, cloud and web
		// sign-in); a web link bookmark has no site, and no session.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		HttpClientContext context = (site == null) ? null : HttpClientContext.adapt(MyApp.getCachedClient(site).context);
		if (context != null && context.getCookieStore() != null) {
			for (Cookie cookie : context.getCookieStore().getCookies()) {
				// Each cookie is set on pageUrl only, as a bare name=value pair. Its own domain,
				// path and expiry are not carried over.
				cookieManager.setCookie(pageUrl, cookie.getName() + "=" + cookie.getValue());
			}
		}

		webView.loadUrl(pageUrl);
		return webView;
	}

	@Override
	public String getTitle() {
		// Before onCreateView, or while the page has no title yet, the title falls back to the
		// decoded file name of pageUrl.
		String title = (webView != null) ? webView.getTitle() : null;
		if (org.apache.commons.lang3.StringUtils.isEmpty(title)) {
			title = FileUtils.getFileName(URLDecoder.decode(pageUrl));
		}
		return title;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Both key down and key up are consumed while there is history, so back steps once per
		// press, on release. With no history, the key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				webView.goBack();
			}
			return true;
		}
		return false;
	}
}
