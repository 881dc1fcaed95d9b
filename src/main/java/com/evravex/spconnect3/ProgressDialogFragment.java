package com.evravex.spconnect3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Spinner progress dialog that can't be cancelled by back or an outside touch. Its Cancel button
 * is reported through ConfirmCallback.
 */
public class ProgressDialogFragment extends android.support.v4.app.h {

    public int requestCode;

    public ProgressDialogFragment() {

    }

    public ConfirmDialogFragment2.ConfirmCallback callback = null;

    public static ProgressDialogFragment newInstance(Bundle args) {

        ProgressDialogFragment fragment = new ProgressDialogFragment();

        fragment.m(args);
        return fragment;
    }

    @Override
    public void U() {
        super.U();
    }

    @Override
    public void W() {
        super.W();
    }

    @Override
    public void X() {
        super.X();
    }

    @Override
    public void Y() {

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
    public void b(Bundle savedInstanceState) {

        super.b(savedInstanceState);

        this.callback = (ConfirmDialogFragment2.ConfirmCallback) G();
        requestCode = H();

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
    public Dialog n(Bundle savedInstanceState) {

        // With cancelling disabled, the Cancel button is the only way to end the dialog from the
        // UI.
        k(false);

        Bundle args = m();

        // The default loading message is replaced only when the "message" argument is non-null.
        String message = A().getString(R.string.loading);

        // params stays null when there are no arguments, and the callback then receives null.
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

        ProgressDialog dialog = new ProgressDialog(h());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, c(R.string.cancel),
                new ProgressCancelListener(this, params));

        return dialog;
    }

}
