/*
 * Base dialog fragment that records its simple class name in tag at creation and shows or
 * dismisses child dialogs by numeric id, using the id's decimal text as the fragment-manager tag.
 * showMessage packs title and message into a Bundle and passes it through showDialog, which first
 * dismisses any dialog under the same tag, so a repeat call replaces the earlier dialog of that
 * id.
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.os.Bundle;

public class BaseDialogFragment extends android.support.v7.app.AppCompatDialogFragment
{
	public String tag;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so tag already holds the runtime subclass's name, e.g.
		// "ChoiceItemsDialogFragment", while the superclass runs.
		this.tag = this.getClass().getSimpleName();
		super.onCreate(savedInstanceState);
		getParentFragment();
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
	 * Only ids 1 and 5 build a dialog; any other id just dismisses what is under its tag and
	 * returns null. For id 5, params must be non-null because its "title" and "message" are read.
	 * Any exception is printed rather than thrown, and the result is then whatever dialog was
	 * built before the failure, possibly one that was never shown.
	 */
	public android.support.v4.app.DialogFragment showDialog(int id, Bundle params)
	{
		android.support.v4.app.DialogFragment dialog = null;
		try
		{
			//Remove old fragment if present
			String tag = Integer.toString(id);
			// Dismissing first keeps an old dialog from lingering under the same tag, e.g. id 5
			// looks up and dismisses tag "5".
			this.dismissDialog(id);
			
			//Progress
			if (id == 1)
			{
				dialog = ProgressDialogFragment.newInstance(params);
				dialog.show(this.getFragmentManager(), tag);
			}

			//Confirmation or message
			else if (id == 5)
			{
				String title = params.getString("title");
				String message = params.getString("message");
				dialog = MessageDialogFragment.newInstance(title, message);
				dialog.show(this.getFragmentManager(), tag);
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
		android.support.v4.app.FragmentManager manager = getFragmentManager();
		if (manager != null)
		{
			// Whatever fragment is stored under the tag must be a DialogFragment or this cast
			// throws; dismissAllowingStateLoss does not throw after the activity has saved its
			// state.
			android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)manager.findFragmentByTag(tag);
			if (dialog != null) dialog.dismissAllowingStateLoss();
		}
	}

}
