/*
 * Shows a non-cancellable spinner dialog with a message and a Cancel button. The arguments may
 * give a message, which replaces the default loading text, and a params bundle that the Cancel
 * handler passes back. The target fragment, read in onActivityCreated, becomes the ConfirmCallback
 * that is told about the cancel.
 */
package com.evravex.spconnect3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgressDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Copied from the target request code in onActivityCreated and passed along with the decline.
     */
    public int requestCode;

    public ProgressDialogFragment() {

    }

    /**
     * Null until onActivityCreated, and stays null with no target; the cast throws if the target
     * does not implement ConfirmCallback.
     */
    public ConfirmDialogFragment.ConfirmCallback callback = null;

    public static ProgressDialogFragment newInstance(Bundle args) {

        ProgressDialogFragment fragment = new ProgressDialogFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {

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
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        this.callback = (ConfirmDialogFragment.ConfirmCallback) getTargetFragment();
        requestCode = getTargetRequestCode();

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

        // Back-button dismissal is blocked, and outside taps are blocked below, so only the Cancel
        // button or code closes the dialog.
        setCancelable(false);

        Bundle args = getArguments();

        String message = getResources().getString(R.string.loading);

        // params stays null when there are no arguments or no params key; the cancel listener then
        // passes null.
        final Bundle params;
        if (args != null)
        {
            if (args.getString("message") != null)
                message = args.getString("message");

            params = args.getBundle("params");
        }
        else {
            params = null;
        }

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new ProgressCancelListener(this, params));

        return dialog;
    }

}
