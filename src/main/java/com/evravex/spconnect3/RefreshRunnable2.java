package com.evravex.spconnect3;

class RefreshRunnable2 implements Runnable
{
	final AddSiteFragment owner;

	RefreshRunnable2(AddSiteFragment addSiteFragment)
	{
		this.owner = addSiteFragment;
	}

	@Override
	public void run()
	{
		// Asks the fragment's callback to refresh.
		this.owner.callback.onSiteEditCancelled();
	}
}
