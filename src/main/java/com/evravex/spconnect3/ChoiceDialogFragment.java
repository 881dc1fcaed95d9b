/*
 * Shows a list of choices in an alert dialog and reports the tapped one to a target fragment.
 * newInstance() packs the choices, an optional title and an optional passthrough bundle into the
 * arguments, and onCreate() reads them back. onCreateDialog() turns each choice's value into a row
 * and sends taps to an ItemSelectDialogListener that holds this fragment. onActivityCreated()
 * takes the target fragment as the listener and its request code as selectedIndex.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

public class ChoiceDialogFragment extends BaseDialogFragment {
    /**
     * Filled from the arguments in onCreate(); the dialog rows follow the order of this list.
     */
    ArrayList<StringPairParcelable> choices;
    int selectedIndex;
    private String title;
    /**
     * Set in onActivityCreated() by casting the target fragment; a target that does not implement
     * ChoiceListener throws ClassCastException, and with no target this stays null.
     */
    public ChoiceListener choiceListener = null;
    /**
     * Null when newInstance() was given no passthrough bundle.
     */
    Bundle passthroughBundle;

    public static interface ChoiceListener {
        public abstract void onChoiceSelected(StringPairParcelable choice, Bundle passthroughBundle, int selectedIndex);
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
	public void onStop() {
		super.onStop();
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Row n shows choices.get(n).value, so a tapped row index maps straight back to its
        // StringPairParcelable.
        String[] strs2 = new String[choices.size()];
        int inc = 0;
        for (StringPairParcelable choice : choices) {
            strs2[inc] = choice.value;
            inc++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Icon resource 0 means the dialog shows no icon.
        builder.setIcon(0);
        builder.setItems(strs2, new ItemSelectDialogListener(this));
        builder.setCancelable(true);

        // A null or empty title leaves the dialog with no title bar text.
        if (!StringUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

        return builder.create();
    }

    // ================================================================================
    // Static Factory
    // ================================================================================

    public static ChoiceDialogFragment newInstance(ArrayList<StringPairParcelable> choices, String title, Bundle passthroughBundle) {
        ChoiceDialogFragment frag = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("choices", choices);
        // An empty title is never stored, so onCreate() reads null for it, and onCreateDialog()
        // then sets no title.
        if (!StringUtils.isEmpty(title)) {
			args.putString("title", title);
		}
        // A null passthrough is left out, so reading it back in onCreate() yields null.
        if (passthroughBundle != null) {
            args.putParcelable("passthrough", passthroughBundle);
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        choiceListener = (ChoiceListener) getTargetFragment();
        // The request code given along with the target fragment is what ends up in selectedIndex.
        selectedIndex = getTargetRequestCode();
    }

    /**
     * Arguments are read here, before onCreateDialog() builds the dialog, which needs choices to be
     * non-null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        title = args.getString("title");
        choices = args.getParcelableArrayList("choices");
        passthroughBundle = args.getParcelable("passthrough");
    }
}
