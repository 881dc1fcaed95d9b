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
    boolean fedAuthFound = false;
    SiteConnection site;
    Parcelable passthrough;

    @Override
    public void b(Bundle saveState) {
        super.b(saveState);
        webView.loadUrl(site.url); //-- IMPORTANT!! This loads the home page.
    }

    @Override
    public void c(Bundle saveState) {

        super.c(saveState);

        if (m() != null) {
            site = m().getParcelable("Site");
            passthrough = m().getParcelable("passthrough");
        }

        android.support.v4.app.l parentActivity = G();
        if (parentActivity != null)
            callback = (LoginCallback)parentActivity;

        // Start the login without any stored cookies
        FileUtils.clearCookies(MyApp.getAppContext());
    }

    @Override
    public View a(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        webView = new WebView(o());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(new FedAuthWebViewClient(this));

        return webView;
    }

    public interface LoginCallback {
        public void onLoginComplete(SiteConnection site,
                                    Map<String, String> cookies,
                                    Parcelable passthrough);
    }
}
