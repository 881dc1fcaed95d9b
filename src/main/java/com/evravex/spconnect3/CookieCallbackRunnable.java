/*
 * Passes captured cookies, with the owning fragment's site, to that fragment's login listener when
 * the web view client posts it to run.
 */
package com.evravex.spconnect3;

import java.util.HashMap;

class CookieCallbackRunnable implements Runnable {
	final EdgeAccessWebViewClient client;
	final HashMap cookies;

	CookieCallbackRunnable(
			EdgeAccessWebViewClient edgeAccessWebViewClient, HashMap cookies2)
	{
		client = edgeAccessWebViewClient;
		cookies = cookies2;

	}

	@Override
	public void run() {

		ProxyLoginFragment owner = client.owner;
		owner.loginListener.onCredentialsCaptured(owner.site, cookies);
	}
}
