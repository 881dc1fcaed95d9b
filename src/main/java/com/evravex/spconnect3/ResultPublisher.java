/*
 * Runnable that reports a completed web login to the fragment's callback. It passes the site, the
 * map given at construction and the fragment's own passthrough, read when run executes.
 */
package com.evravex.spconnect3;

import java.util.HashMap;

class ResultPublisher implements Runnable
{
	final FedAuthWebViewClient owner;
	final HashMap passthrough;

	ResultPublisher(final FedAuthWebViewClient owner, final HashMap passthrough)
	{
		this.owner = owner;
		this.passthrough = passthrough;
	}

	@Override
	public void run()
	{
		WebLoginFragment fragment = this.owner.fragment;
		fragment.callback.onLoginComplete(fragment.site, this.passthrough, this.owner.fragment.passthrough);
	}
}
