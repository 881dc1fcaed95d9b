package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import d.a.a.b.e;

import java.util.ArrayList;

public class ChoiceDialogFragment extends BaseDialogFragment {
    ArrayList<StringPairParcelable> choices;
    int selectedIndex;
    private String title;
    public ChoiceListener choiceListener = null;
    Bundle passthroughBundle;

    public static interface ChoiceListener {
        public abstract void onChoiceSelected(StringPairParcelable choice, Bundle passthroughBundle, int selectedIndex);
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
	public void ba() {
		super.ba();
	}

    @Override
    public Dialog n(Bundle savedInstanceState) {
        // Each label is the pair's value; a label's position in the list is the index reported
        // back on selection.
        String[] strs2 = new String[choices.size()];
        int inc = 0;
        for (StringPairParcelable choice : choices) {
            strs2[inc] = choice.value;
            inc++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(h());
        builder.setIcon(0);
        builder.setItems(strs2, new ItemSelectDialogListener(this));
        builder.setCancelable(true);

        // An empty or null title is skipped, so the dialog then shows no title bar text.
        if (!e.a((CharSequence) title)) {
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
        if (!e.a((CharSequence) title)) {
			args.putString("title", title);
		}
        // A null passthrough is left out, so reading it back in c() yields null.
        if (passthroughBundle != null) {
            args.putParcelable("passthrough", passthroughBundle);
        }
        frag.m(args);
        return frag;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        // The listener is the target fragment, so that target must implement ChoiceListener or
        // this cast throws.
        super.b(savedInstanceState);
        choiceListener = (ChoiceListener) G();
        selectedIndex = H();
    }

    /**
     * Arguments are read here, before n() builds the dialog, which needs choices to be non-null.
     */
    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        Bundle args = m();

        title = args.getString("title");
        choices = args.getParcelableArrayList("choices");
        passthroughBundle = args.getParcelable("passthrough");
    }
}
