package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class ConfirmDialogFragment2 extends android.support.v4.app.h {

    public int requestCode;
    public static ConfirmDialogFragment2 newInstance(final String title,
                                                     final String message,
                                                     final String negButtonLabel,
                                                     final String posButtonLabel,
                                                     final Bundle passthrough) {
        ConfirmDialogFragment2 frag = new ConfirmDialogFragment2();
        // Supply the dialog texts and passthrough values as arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("negButtonText", negButtonLabel);
        args.putString("posButtonText", posButtonLabel);
        args.putBundle("params", passthrough);
        frag.m(args);

        return frag;
    }

    public ConfirmCallback callback = null;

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
    public void b(Bundle saveState) {

        super.b(saveState);

        callback = (ConfirmCallback)G();
        requestCode = H();
    }

    @Override
    public void ba() {
        super.ba();
    }

    @Override
    public void c(Bundle saveState) {
        super.c(saveState);
    }

    public interface ConfirmCallback {
        public void onConfirmed(Bundle parms, int requestCode);
        public void onDeclined(Bundle parms, int requestCode);
    }
    public ConfirmDialogFragment2() {
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {

        final String title = m().getString("title");
        final String message = m().getString("message");
        final String negButtonText = m().getString("negButtonText");
        final String posButtonText = m().getString("posButtonText");
        final Bundle passthrough = m().getBundle("params");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(h());
        alertDialogBuilder.setIcon(0);
        alertDialogBuilder.setMessage(message)
            .setPositiveButton(posButtonText, new NegativeButtonListener2(this, passthrough))
            .setNegativeButton(negButtonText, new PositiveButtonListener(this, passthrough));

        return alertDialogBuilder.create();
    }
}
