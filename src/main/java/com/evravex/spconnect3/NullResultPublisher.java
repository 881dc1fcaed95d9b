/*
 * Runnable that reports a finished login to the web login fragment's callback with its stored map
 * and null as the last argument.
 */
package com.evravex.spconnect3;

import java.util.HashMap;

class NullResultPublisher implements Runnable
{
	final FedAuthWebViewClient owner2;
	final HashMap passthrough2;

	NullResultPublisher(final FedAuthWebViewClient owner, final HashMap passthrough)
	{
		this.owner2 = owner;
		this.passthrough2 = passthrough;
	}

	@Override
	public void run()
	{
		WebLoginFragment fragment = this.owner2.fragment;
		fragment.callback.onLoginComplete(fragment.site, this.passthrough2, null);
	}
}
