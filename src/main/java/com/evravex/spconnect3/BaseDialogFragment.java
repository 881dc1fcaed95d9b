package com.evravex.spconnect3;

import android.app.Activity;
import android.os.Bundle;

public class BaseDialogFragment extends android.support.v7.app.C
{
	public String tag;

	@Override
	public void U()
	{
		super.U();
	}

	@Override
	public void W()
	{
		super.W();
	}

	@Override
	public void X()
	{
		super.X();
	}

	@Override
	public void Y()
	{
		super.Y();
	}

	@Override
	public void Z()
	{
		super.Z();
	}

	@Override
	public void a(Activity activity)
	{
		super.a(activity);
	}

	@Override
	public void aa()
	{
		super.aa();
	}

	@Override
	public void b(Bundle savedInstanceState)
	{
		super.b(savedInstanceState);
	}

	@Override
	public void ba()
	{
		super.ba();
	}

	@Override
	public void c(Bundle savedInstanceState)
	{
		// Set the tag before the superclass call so that code run during the call already sees it.
		this.tag = this.getClass().getSimpleName();
		super.c(savedInstanceState);
		y();
	}

	public void showMessage(String title, String message)
	{
		Bundle bConfirm = new Bundle();
		bConfirm.putString("title", title);
		bConfirm.putString("message", message);
		//Dialog 5: confirmation or message
		this.showDialog(5, bConfirm);
	}

	/**
	 * The dialog id becomes its fragment tag; any existing dialog with the same tag is dismissed
	 * first, so at most one is shown per id.
	 */
	public android.support.v4.app.h showDialog(int id, Bundle params)
	{
		// Returns null for ids other than 1 and 5, or when showing throws; errors are printed, not
		// rethrown.
		android.support.v4.app.h dialog = null;
		try
		{
			//Remove old fragment if present
			String tag = Integer.toString(id);
			this.dismissDialog(id);
			
			//Progress
			if (id == 1)
			{
				dialog = ProgressDialogFragment.newInstance(params);
				dialog.a(this.t(), tag);
			}

			//Confirmation or message
			else if (id == 5)
			{
				String title = params.getString("title");
				String message = params.getString("message");
				dialog = ConfirmDialogFragment.newInstance(title, message);
				dialog.a(this.t(), tag);
			}
		}
		catch(IllegalStateException ise)
		{
			ise.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return dialog;
	}

	public void dismissDialog(int id)
	{
		String tag = Integer.toString(id);
		// When there is no manager, nothing is dismissed.
		android.support.v4.app.r manager = t();
		if (manager != null)
		{
			android.support.v4.app.h dialog = (android.support.v4.app.h)manager.a(tag);
			if (dialog != null) dialog.oa();
		}
	}

}
