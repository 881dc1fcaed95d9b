/*
 * Base activity for the app's screens. It turns on the action bar's up arrow and adds a logout
 * item when the connection's authMode is 4. Menu clicks either finish the activity, return to
 * MainActivity, or clear cookies and then return. It also shows and dismisses dialog fragments by
 * a numeric id, which doubles as the fragment tag so a later call can find the same dialog.
 */
package com.evravex.spconnect3;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;

public class BaseActivity2 extends android.support.v4.app.FragmentActivity {

	/**
	 * Read when the options menu is built; while it is null, no logout item is added.
	 */
	protected SiteConnection connection;
	protected ActionBar actionBar;
	
	private void goToMainActivity() {
		// Go to main activity
		Intent intent = new Intent(this, MainActivity.class);
		// Clears any extra activities at top of stack if they exist
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Only ids 1 (progress) and 5 (message, built from the "title" and "message" args) create a
	 * dialog; any other id just dismisses a dialog with that tag and returns null.
	 */
	public android.support.v4.app.DialogFragment createDialogFragment (int dialogId, Bundle args) {
		android.support.v4.app.DialogFragment dialog = null;
		// show commits a fragment transaction, which throws IllegalStateException once the
		// activity has saved its state; such errors are logged, and the dialog (possibly not
		// shown) or null is returned.
		try {
			String tag = Integer.toString(dialogId);
			// Dismissing first means a repeat call replaces the earlier dialog with that id
			// instead of stacking a second one.
			dismissDialogFragment(dialogId);

			if (dialogId == 1) {
	            dialog = ProgressDialogFragment.newInstance(args);
	            dialog.show(getSupportFragmentManager(), tag);
			} else if (dialogId == 5) {
				dialog = MessageDialogFragment.newInstance(args.getString("title"), args.getString("message"));
				dialog.show(getSupportFragmentManager(), tag);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}
	
	public void dismissDialogFragment (int dialogId) {
		String tag = Integer.toString(dialogId);
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) fm.findFragmentByTag(tag);
			if (dialog != null) {
				// The state-loss variant does not throw when called after the activity has saved
				// its state.
				dialog.dismissAllowingStateLoss();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (connection != null && connection.authMode == 4) {
			menu.add(Menu.NONE, 1000, 1000, R.string.logout);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.home:
			goToMainActivity();
			return true;
		case android.R.id.home:
			finish();
        	return true;
		// 1000 is the id given to the logout item in onCreateOptionsMenu.
		case 1000:
			// Delete cookies for the sharepoint web service
			CookieManager.getInstance().removeAllCookie();
			// Go to main activity
			goToMainActivity();
			return true;	
		default:
			return super.onOptionsItemSelected(item);
		}
    }

}
