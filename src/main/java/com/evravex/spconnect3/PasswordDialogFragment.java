/*
 * Dialog fragment with a single text field, used to collect a password or other text. newInstance
 * packs the title, message, button labels, password flag, default text and a params bundle into
 * the arguments, and onCreateDialog reads them back to build an AlertDialog. The positive and
 * negative buttons hand the EditText and params to PasswordClickListener and
 * NegativeButtonListener. After the activity is created, the target fragment becomes callback and
 * the target request code becomes position.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.apache.commons.lang3.StringUtils;

public class PasswordDialogFragment extends DialogFragment {

    /**
     * Set from getTargetRequestCode in onActivityCreated.
     */
    public int position;

    /**
     * Stays null until onActivityCreated; a target fragment that does not implement
     * ConfirmCallback makes that cast throw ClassCastException.
     */
    public ConfirmDialogFragment.ConfirmCallback callback = null;

    public static PasswordDialogFragment newInstance(String title, String message, String negButtonText,
                                             String posButtonText, boolean ispassword, String defaultText, Bundle params) {
        PasswordDialogFragment frag = new PasswordDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("negButtonText", negButtonText);
        args.putString("posButtonText", posButtonText);
        args.putBoolean("is_password", ispassword);
        args.putString("default_text", defaultText);
        args.putBundle("params", params);
        // Keeping the values in the arguments bundle lets them survive the framework recreating
        // the fragment.
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        callback = (ConfirmDialogFragment.ConfirmCallback) getTargetFragment();
        position = getTargetRequestCode();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password, null);
        final EditText txtPassword = (EditText) dialogLayout.findViewById(R.id.txtPassword);

        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String negButtonText = getArguments().getString("negButtonText");
        String posButtonText = getArguments().getString("posButtonText");
        boolean isPassword = getArguments().getBoolean("is_password", false);
        String defaultText = getArguments().getString("default_text");
        Bundle params = getArguments().getBundle("params");

        // The field always starts empty unless a non-empty default text is supplied below.
        txtPassword.setText("");
        if (isPassword) {
            // Masks the typed characters when is_password is true; otherwise the layout's own
            // input type is kept.
            txtPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // A non-empty default is preselected, so the first keystroke replaces it.
        if (!StringUtils.isEmpty(defaultText)) {
            txtPassword.setText(defaultText);
            txtPassword.requestFocus();
            txtPassword.selectAll();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null or empty message adds no message area to the dialog.
        if (!StringUtils.isEmpty(message)) builder.setMessage(message);

        builder.setIcon(0)
                .setView(dialogLayout)
                .setCancelable(true)
                .setPositiveButton(posButtonText, new PasswordClickListener(this, txtPassword, params))
                .setNegativeButton(negButtonText, new NegativeButtonListener(this, txtPassword, params));

        return builder.create();
    }
}
