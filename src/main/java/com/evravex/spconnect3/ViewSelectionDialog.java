/*
 * Dialog fragment that lets the user pick a list view and a property count, reporting the choice
 * to its target fragment. newInstance packs the names, current selections and an optional
 * passthrough bundle into arguments, and onCreate unpacks them. onCreateDialog inflates the
 * layout, and onActivityCreated, which runs after both, fills and preselects the two spinners. The
 * OK button's ViewSelectOkListener reads the spinners, listener and request code held here.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class ViewSelectionDialog extends BaseDialogFragment {

	int requestCode;
	/**
	 * Package-private so ViewSelectOkListener can read the selected positions.
	 */
	Spinner viewSpinner;
	Spinner countSpinner;
	private int currentViewIndex;
	/**
	 * -1 means the default count and -2 all properties; any other value is a count that doubles as
	 * the count spinner position.
	 */
	private int viewCount;
	private ArrayList<String> viewNames;
	Bundle passthroughArgs;
	private View contentView;
	public ViewSelectListener listener = null;
    public interface ViewSelectListener {
    	public void onViewSelected (int choice, int viewCount, Bundle args, int requestCode);
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder (getActivity());
    	
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        contentView = inflater.inflate(R.layout.view_selection, null);
        alertBuilder.setView(contentView )
               .setPositiveButton(R.string.ok, new ViewSelectOkListener(this))
               .setNegativeButton(R.string.cancel, new DialogButtonListener(this));
        
    	return alertBuilder.create();
	}
	
	public static ViewSelectionDialog newInstance (ArrayList<String> viewNames, int currentViewIndex, int viewCount, Bundle passthroughArgs) {
		ViewSelectionDialog f = new ViewSelectionDialog();
        // Supply parameters as an arguments.
        Bundle args = new Bundle();
        args.putStringArrayList("view_names", viewNames);
        args.putInt("current_view_Index", currentViewIndex);
        args.putInt("view_count", viewCount);
        if (passthroughArgs != null) {
        	// Omitted when null, so onCreate then reads a null passthroughArgs.
        	args.putParcelable("passthrough", passthroughArgs);
        }
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The target fragment must implement ViewSelectListener; with no target set the listener
		// stays null and OK reports nothing.
		listener = (ViewSelectListener) this.getTargetFragment();
		this.requestCode = this.getTargetRequestCode();
		
		// Populate the view spinner
		String[] viewNamesArray = null;
		// One extra slot for the leading default entry, which shifts every view name up by one
		// position.
		int possibleArraySize = this.viewNames.size() + 1;
		viewNamesArray = new String[possibleArraySize];
		viewNamesArray[0] = "Use default view";
		for (int i = 0; i < this.viewNames.size(); i++) {
			viewNamesArray[i + 1] = this.viewNames.get(i);
		}
		
		// Make the spinner adapter
		viewSpinner = (Spinner) this.contentView.findViewById(R.id.spinner_select_view);
		ArrayAdapter<String> replacementSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, viewNamesArray);
		replacementSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		viewSpinner.setAdapter(replacementSpinnerAdapter);
		// Use one higher if specific view, otherwise zero for default
		viewSpinner.setSelection(currentViewIndex >= 0 ? currentViewIndex + 1 : 0);

		// Populate the view count spinner
		String[] viewCountStrings = new String[9];
		viewCountStrings[0] = "Use default count";
		for (int i = 0; i < 7; i++) {
			int thisInt = i + 1;
			viewCountStrings[i+1] = Integer.toString(thisInt);
		}
		viewCountStrings[8] = "All properties";
		
		// Replace the spinner adapter
		replacementSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, viewCountStrings);
		replacementSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		countSpinner = (Spinner) this.contentView.findViewById(R.id.spinner_select_view_count);
		countSpinner.setAdapter(replacementSpinnerAdapter);
		// Maps the stored code back to a position: -1 gives 0, -2 gives 8, and a count such as 3
		// selects position 3, labelled "3".
		int defaultSelection = 0;
		if (this.viewCount != -1) {
			if (this.viewCount == -2) {
				defaultSelection = viewCountStrings.length - 1;
			} else {
				defaultSelection = this.viewCount;
			}
		}
		
		countSpinner.setSelection(defaultSelection);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extract arguments
		Bundle args = this.getArguments();
		this.viewNames = args.getStringArrayList("view_names");
		this.currentViewIndex = args.getInt("current_view_Index");
		this.viewCount = args.getInt("view_count");
		this.passthroughArgs = (Bundle) args.getParcelable("passthrough");
	}
    
}
