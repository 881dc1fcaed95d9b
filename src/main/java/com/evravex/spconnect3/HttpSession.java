/*
 * Bundles an Apache HTTP client with the context its requests run in, so calls that pass both
 * share the context's attributes. The no-argument constructor creates a fresh pair.
 */
package com.evravex.spconnect3;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpSession {

    public HttpClient client;

    public HttpContext context;

    public HttpSession() {
        this(new BasicHttpContext(), new DefaultHttpClient());
    }

    public HttpSession(HttpContext context, HttpClient client) {
        super();

        this.context = context;
        this.client = client;
    }
}
