package com.evravex.spconnect3;

import java.util.HashMap;

/**
 * Posted to run later so the login listener gets the cookies after onPageStarted has returned.
 */
class CookieCallbackRunnable implements Runnable {
	final EdgeAccessWebViewClient owner2;
	final HashMap cookies;

	CookieCallbackRunnable(
			EdgeAccessWebViewClient edgeAccessWebViewClient, HashMap cookies2)
	{
		owner2 = edgeAccessWebViewClient;
		cookies = cookies2;

	}

	@Override
	public void run() {

		ProxyLoginFragment owner = owner2.owner;
		owner.loginListener.onCredentialsCaptured(owner.site, cookies);
	}
}
