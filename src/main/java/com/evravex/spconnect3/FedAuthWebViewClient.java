/*
 * Watches a login WebView for a cookie named FedAuth. Both onPageStarted and onPageFinished parse
 * the cookies of the current URL. The first time the cookie appears, whichever hook sees it sets
 * the fragment's fedAuthFound flag, stops loading, posts a ResultPublisher with the parsed map
 * after 100 ms when a callback is set, and leaves the screen. The shared flag limits the result to
 * one publication and makes shouldOverrideUrlLoading block any later navigation.
 */
package com.evravex.spconnect3;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

class FedAuthWebViewClient extends WebViewClient {

    final WebLoginFragment fragment;

    FedAuthWebViewClient(WebLoginFragment frag) {
        fragment = frag;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        CookieManager cookieManager = CookieManager.getInstance();
        String baseCookies = cookieManager.getCookie(fragment.site.url);
        String cookies = cookieManager.getCookie(url);

        // Stop as soon as the FedAuth cookie shows up
        if (!fragment.fedAuthFound) {
            // Uses the cookies for the current page URL, so the check follows the browser to
            // whatever host it has reached.
            HashMap<String, String> cookieMap = FileUtils.parseCookies(cookies);
            if (cookieMap.containsKey("FedAuth")) {
                fragment.fedAuthFound = true;
                view.stopLoading();
                if (fragment.callback != null)
                    fragment.webView.postDelayed(new ResultPublisher(this, cookieMap), 100);
                fragment.goBack();
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        CookieManager cookieManager = CookieManager.getInstance();
        String baseCookies = cookieManager.getCookie(fragment.site.url);
        String cookies = cookieManager.getCookie(url);

        // Stop as soon as the FedAuth cookie shows up
        if (!fragment.fedAuthFound) {
            HashMap<String, String> cookieMap = FileUtils.parseCookies(cookies);
            if (cookieMap.containsKey("FedAuth")) {
                fragment.fedAuthFound = true;
                view.stopLoading();
                if (fragment.callback != null)
                    fragment.webView.postDelayed(new ResultPublisher(this, cookieMap), 100);
                fragment.goBack();
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Returning true cancels the navigation, so once the cookie is found no further page loads
        // in this view.
        if (fragment.fedAuthFound)
            return true;
        else
            return false;
    }


}
