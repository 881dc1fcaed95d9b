/*
 * Runnable that tells the AddSiteFragment's callback that editing the site was cancelled.
 */
package com.evravex.spconnect3;

class SiteEditCancelledRunnable implements Runnable
{
	final AddSiteFragment owner;

	SiteEditCancelledRunnable(AddSiteFragment addSiteFragment)
	{
		this.owner = addSiteFragment;
	}

	@Override
	public void run()
	{
		this.owner.callback.onSiteEditCancelled();
	}
}
