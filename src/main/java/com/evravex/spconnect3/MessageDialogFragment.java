/*
 * Message dialog fragment. newInstance stores a title and message in the arguments, and
 * onCreateDialog builds a cancelable alert dialog that shows the message with a single OK button,
 * whose listener is a DismissDialogClickListener for this fragment.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

	/**
	 * Arguments survive recreation, so the texts are read back from them in onCreateDialog instead
	 * of being held in fields.
	 */
	public static MessageDialogFragment newInstance(String title, String message) {
		MessageDialogFragment frag = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
		String message = getArguments().getString("message");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Cancelable, so the back key closes the dialog without pressing OK.
		builder
				.setIcon(0)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.ok), new DismissDialogClickListener(this));
		return builder.create();
	}

}
