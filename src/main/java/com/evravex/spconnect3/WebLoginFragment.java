/*
 * Login screen that opens the site's URL in a WebView and lets FedAuthWebViewClient watch for the
 * FedAuth cookie. onCreate reads the site and a passthrough Parcelable from the arguments, takes
 * the target fragment as LoginCallback and clears stored cookies. onCreateView builds the WebView,
 * and onActivityCreated then starts loading, which relies on that view already existing.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

public class WebLoginFragment extends BaseFragment2 {

    protected LoginCallback callback;

    WebView webView;
    /**
     * Shared with FedAuthWebViewClient, which sets it once and then blocks further navigation.
     */
    boolean fedAuthFound = false;
    SiteConnection site;
    Parcelable passthrough;

    @Override
    public void onActivityCreated(Bundle saveState) {
        super.onActivityCreated(saveState);
        webView.loadUrl(site.url); //-- IMPORTANT!! This loads the home page.
    }

    @Override
    public void onCreate(Bundle saveState) {

        super.onCreate(saveState);

        if (getArguments() != null) {
            site = getArguments().getParcelable("Site");
            passthrough = getArguments().getParcelable("passthrough");
        }

        android.support.v4.app.Fragment parentActivity = getTargetFragment();
        // The target fragment must implement LoginCallback, or this cast throws
        // ClassCastException.
        if (parentActivity != null)
            callback = (LoginCallback)parentActivity;

        // Start the login without any stored cookies
        FileUtils.clearCookies(MyApp.getAppContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // The client receives this fragment so it can read site, callback and webView and set
        // fedAuthFound.
        webView.setWebViewClient(new FedAuthWebViewClient(this));

        return webView;
    }

    public interface LoginCallback {
        public void onLoginComplete(SiteConnection site,
                                    Map<String, String> cookies,
                                    Parcelable passthrough);
    }
}
