/*
 * Shows a site's web login page in a WebView. onCreate reads the "Site" argument, takes the target
 * fragment as the login listener and clears session and expired cookies. Then onCreateView builds
 * a zoomable WebView with JavaScript on, loads the site's URL and attaches a client that is handed
 * this fragment.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Map;

public class ProxyLoginFragment extends BaseFragment2 implements ConfirmDialogFragment.ConfirmCallback {
	public interface LoginListener {
		void onCredentialsCaptured(SiteConnection site, Map<String, String> formValues);
	}
	
	WebView webView;
	SiteConnection site;	
	boolean loaded = false;
	boolean failed = false;
	protected LoginListener loginListener;
	static String userNameInputId = "userNameInput";
	static String passwordInputId = "passwordInput";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, site stays null and onCreateView fails at site.url, so callers must
		// supply a "Site" parcelable.
		if (getArguments() != null)
			site = getArguments().getParcelable("Site");
		
		android.support.v4.app.Fragment myActivity= this.getTargetFragment();  
        if (myActivity != null) {
        	// The target fragment must implement LoginListener or this cast throws
        	// ClassCastException; with no target fragment the listener stays null.
        	loginListener = (LoginListener) myActivity;
        }
		
		// Clear stored cookies before the login page is shown
        new WebView(getContext());
        // Only session cookies and expired ones are removed; persistent cookies that have not yet
        // expired remain.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.removeExpiredCookie();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new WebView is built on each call and becomes the fragment's whole view.
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.loadUrl(site.url);
		
		// Add a WebViewClient to the WebView
		webView.setWebViewClient(new EdgeAccessWebViewClient(this));
		
		return webView;
	}
	
	@Override
	public void onDeclined(Bundle args, int requestCode) {
		
	}
	
	@Override
	public void onConfirmed(Bundle args, int requestCode) {
		
	}
}
