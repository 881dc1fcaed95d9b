package com.evravex.spconnect3;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Web sign-in as an activity: shows the site (the "Site" extra) in a web view until the FedAuth
 * cookie appears, then returns the site's cookies in the "cookies" extra with RESULT_OK. Start it
 * for a result.
 */
public class OAuthLogin extends Activity {

    SiteConnection site;
    boolean cookiesFound = false;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        site = getIntent().getParcelableExtra("Site");

        // Start the login without any stored cookies
        FileUtils.clearCookies(MyApp.getAppContext());

        // The web view fills the whole screen. Zoom is on so that small sign-in forms can be
        // enlarged.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // The client detects the FedAuth cookie and sets the result described above; this activity
        // only shows the pages.
        webView.setWebViewClient(new OAuthWebViewClient(this));
        setContentView(webView);

        webView.loadUrl(site.url);
    }
}
