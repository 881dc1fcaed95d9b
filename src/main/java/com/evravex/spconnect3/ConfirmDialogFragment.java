/*
 * Confirmation dialog that keeps its texts and a passthrough bundle in its fragment arguments and
 * reports the user's choice to a target fragment. newInstance packs the arguments.
 * onActivityCreated takes the target fragment as the callback and reads its request code.
 * onCreateDialog builds an alert dialog and gives both button listeners this fragment and the
 * passthrough bundle.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class ConfirmDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Request code of the target fragment, copied in onActivityCreated; it is 0 until then.
     */
    public int requestCode;
    public static ConfirmDialogFragment newInstance(final String title,
                                                     final String message,
                                                     final String negButtonLabel,
                                                     final String posButtonLabel,
                                                     final Bundle passthrough) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        // Supply the dialog texts and passthrough values as arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("negButtonText", negButtonLabel);
        args.putString("posButtonText", posButtonLabel);
        args.putBundle("params", passthrough);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Null until onActivityCreated runs; the target fragment must implement ConfirmCallback or the
     * cast there throws ClassCastException.
     */
    public ConfirmCallback callback = null;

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
    public void onActivityCreated(Bundle saveState) {

        super.onActivityCreated(saveState);

        // Read again on every activity creation, so after recreation the callback refers to the
        // current target instance.
        callback = (ConfirmCallback)getTargetFragment();
        requestCode = getTargetRequestCode();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle saveState) {
        super.onCreate(saveState);
    }

    public interface ConfirmCallback {
        public void onDeclined(Bundle parms, int requestCode);
        public void onConfirmed(Bundle parms, int requestCode);
    }
    /**
     * The framework needs a public no-argument constructor to recreate the fragment, which is why
     * newInstance supplies the data through arguments instead.
     */
    public ConfirmDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        final String negButtonText = getArguments().getString("negButtonText");
        final String posButtonText = getArguments().getString("posButtonText");
        // The same passthrough bundle is handed to both button listeners, whichever button is
        // pressed.
        final Bundle passthrough = getArguments().getBundle("params");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setIcon(0);
        alertDialogBuilder.setMessage(message)
            .setPositiveButton(posButtonText, new PositiveButtonListener(this, passthrough))
            .setNegativeButton(negButtonText, new DeclineButtonListener(this, passthrough));

        return alertDialogBuilder.create();
    }
}
