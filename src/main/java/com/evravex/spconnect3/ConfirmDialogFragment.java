package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

	/**
	 * Both values are stored in the arguments, so they survive the fragment being recreated.
	 */
	public static ConfirmDialogFragment newInstance(String title, String message) {
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		frag.m(args);
		return frag;
	}

    @Override
    public void U(){
        super.U();
    }

    @Override
    public void W() {
        super.W();
    }

    @Override
    public void X(){
        super.X();
    }

    @Override
    public void Y(){
        super.Y();
    }

    @Override
    public void Z() {
        super.Z();
    }

    @Override
    public void aa() {
        super.aa();
    }

    @Override
    public void ba() {
        super.ba();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = m().getString("title");
		String message = m().getString("message");

		// The "title" argument is read but never set on the builder, so only the message is shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(h());
		builder
				.setIcon(0)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(c(R.string.ok), new DismissDialogClickListener(this));
		return builder.create();
	}

}
