/*
 * Runnable that tells the AddSiteFragment's callback its site was saved; site is read when run
 * executes, not at construction.
 */
package com.evravex.spconnect3;

class ProgressRunnable implements Runnable
{
	final AddSiteFragment owner;
	
	ProgressRunnable(AddSiteFragment addSiteFragment)
	{
		this.owner = addSiteFragment;
	}

	@Override
	public void run()
	{
		this.owner.callback.onSiteSaved(this.owner.site);
	}
}
