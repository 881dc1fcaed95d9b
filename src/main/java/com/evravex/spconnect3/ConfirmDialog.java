/*
 * Asks the user to confirm an upload or check-in and reports the answer to the fragment that
 * showed it. newInstance stores the texts, the comments flag and the params bundle as arguments,
 * and onCreateDialog builds an AlertDialog from them. onActivityCreated reads the target fragment
 * and its request code, so the caller must set a target before showing the dialog. The confirming
 * button goes through onClick; the other button goes through DialogDeclineClickListener with the
 * same params.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Confirmation of an upload or a check-in, optionally with a field for version comments. The
 * confirming button hands the params, with the comments under "comments", to the target through
 * onConfirmed; the other button reports through onDeclined (DialogDeclineClickListener), as the
 * other confirm dialogs do.
 */
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public int requestCode;

    public ConfirmDialogFragment.ConfirmCallback callback = null;

    private EditText txtComments;

    public static ConfirmDialog newInstance(String message, String negButtonText, String posButtonText,
                                            boolean getVersionComments, Bundle params) {
        ConfirmDialog frag = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("negButtonText", negButtonText);
        args.putString("posButtonText", posButtonText);
        args.putBoolean("getVersionComments", getVersionComments);
        args.putBundle("params", params);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A target that does not implement ConfirmCallback makes this cast throw; with no target,
        // callback stays null and confirming does nothing.
        callback = (ConfirmDialogFragment.ConfirmCallback) getTargetFragment();
        // The request code lets one target tell apart the several confirm dialogs it may show.
        requestCode = getTargetRequestCode();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        String negButtonText = getArguments().getString("negButtonText");
        String posButtonText = getArguments().getString("posButtonText");
        Bundle params = getArguments().getBundle("params");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(0).setMessage(message);

        // Lists with versioning ask for the comments of the new version.
        if (getArguments().getBoolean("getVersionComments")) {
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_version_comments, null);
            // txtComments is set only when the comments layout is inflated; onClick relies on this
            // to decide whether to add "comments".
            txtComments = (EditText) layout.findViewById(R.id.txtComments);
            builder.setView(layout);
        }

        builder.setPositiveButton(posButtonText, this)
                .setNegativeButton(negButtonText, new DialogDeclineClickListener(this, params));

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button uses this listener, so which is not checked.
        if (callback != null) {
            Bundle params = getArguments().getBundle("params");
            if (txtComments != null) {
                // The comment goes into the params bundle held in the arguments, and the target
                // receives that bundle with "comments" added.
                params.putString("comments", txtComments.getText().toString());
            }
            callback.onConfirmed(params, requestCode);
        }
    }
}
