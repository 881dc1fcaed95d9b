/*
 * Lets Universal Image Loader fetch images through a site's cached HTTP session. The loader's
 * extra object must be that site's SiteConnection, because the cast throws ClassCastException on
 * any other type.
 */
package com.evravex.spconnect3;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpStreamFetcher extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {
    public HttpStreamFetcher(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String url, Object site) throws IOException {
        HttpSession session = MyApp.getCachedClient((SiteConnection) site);
        HttpClient client = session.client;
        HttpContext context = session.context;
        HttpGet get = new HttpGet(url);
        HttpResponse response = client.execute(get, context);
        // On 200 the live entity stream is returned unread, and the loader must close it. Any
        // other status drains the body and returns null.
        if (response.getStatusLine().getStatusCode() == 200) {
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            return inputStream;
        }
        EntityUtils.consume(response.getEntity());
        return null;
    }
}
