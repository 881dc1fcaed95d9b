/*
 * Shows a cancelable dialog listing the strings stored under "Choices" in a caller-supplied
 * bundle. newInstance nests that bundle as the "params" argument. onCreateDialog reads it back and
 * passes both the fragment and the bundle to StringChoiceClickListener. onActivityCreated takes
 * the target fragment as the ChoiceListener.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import java.util.ArrayList;

public class StringChoiceDialogFragment extends android.support.v4.app.DialogFragment {

    public ChoiceListener listener = null;

    public static StringChoiceDialogFragment newInstance(Bundle params) {
        StringChoiceDialogFragment fragment = new StringChoiceDialogFragment();
        // The caller's bundle is stored whole under "params", so any extra keys it holds also
        // reach the click listener.
        Bundle b = new Bundle();
        b.putBundle("params", params);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments().getBundle("params");
        // If "Choices" is missing, sl is null and the next line throws.
        final ArrayList<String> sl = b.getStringArrayList("Choices");
        final String[] al = sl.toArray(new String[sl.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(0)
                .setItems(al, new StringChoiceClickListener(StringChoiceDialogFragment.this, b))
                .setCancelable(true);

        return builder.create();

    }

    /**
     * onActivityCreated casts the target fragment to this type, so a target that does not
     * implement it fails there with a ClassCastException.
     */
    public interface ChoiceListener {
        void onChoiceSelected(Bundle params, int which);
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
        // The host is expected to implement ChoiceListener.
        listener = (ChoiceListener) getTargetFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }
}
