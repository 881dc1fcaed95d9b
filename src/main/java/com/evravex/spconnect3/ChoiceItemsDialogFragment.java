/*
 * Builds a single- or multi-select list dialog from arguments packed by newInstance, with an
 * optional free-text fill-in entry beside the list. onCreateDialog reads the arguments, matches
 * preselected values against choice labels to decide which rows start checked, sets up the fill-in
 * widgets, and wires the positive and negative buttons to listener classes that get this fragment
 * and the caller's params Bundle. Those listeners read the public fields set here, such as the
 * list view, adapter, fill-in widgets and selectedIndex, while the caller's target fragment
 * becomes listener in onActivityCreated.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChoiceItemsDialogFragment extends BaseDialogFragment 
{

	public static final String TITLE = "title";
	private static final String SELECTION_MODE = "selection_mode";
	private static final String FILL_IN_CHOICE = "fill_in_choice";
	private static final String CHOICES = "choices";
	public static final String SELECTION = "selection";
	public static final String NEGATIVE_BUTTON_TEXT = "negButtonText";
	public static final String POSITIVE_BUTTON_TEXT = "posButtonText";
	public static final String PARAMS = "params";

	/**
	 * Mode 0 means single choice; onCreateDialog treats any other selectionMode value as multiple
	 * choice.
	 */
	public static final int SINGLE_CHOICE = 0;
	
	public int selectionMode;
	public int requestCode;
	public boolean fillInChoice;
	public ArrayList<ChoiceItem> choices;
	public String fillInText;
	/**
	 * Set from the preselection only in single mode; stays -1 when nothing matched or in multiple
	 * mode.
	 */
	public int selectedIndex = -1;
	public ArrayList<StringPairParcelable> selectedItems;
	public ConfirmDialogFragment.ConfirmCallback listener = null;
	/**
	 * The fill-in widgets stay null unless fillInChoice is true; fillInRadio is set only in single
	 * mode and fillInCheck only in multiple mode.
	 */
	public EditText fillInEdit;
	public RadioButton fillInRadio;
	public CheckBox fillInCheck;
	public ListView listView;
	public ArrayAdapter<ChoiceItem> adapter;

	/**
	 * Every input goes into the argument Bundle rather than fields, so onCreateDialog can read
	 * them again when the fragment is recreated; choices and selection travel as Parcelable lists.
	 */
	public static ChoiceItemsDialogFragment newInstance(String title, int selectionMode, boolean fillInChoice, ArrayList<ChoiceItem> choices, ArrayList<StringPairParcelable> selection,
			String negButtonText, String posButtonText, Bundle params) 
	{
		ChoiceItemsDialogFragment frag = new ChoiceItemsDialogFragment();
		
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putInt(SELECTION_MODE, selectionMode);
		args.putBoolean(FILL_IN_CHOICE, fillInChoice);
		args.putParcelableArrayList(CHOICES, choices);
		args.putParcelableArrayList(SELECTION, selection);
		args.putString(NEGATIVE_BUTTON_TEXT, negButtonText);
		args.putString(POSITIVE_BUTTON_TEXT, posButtonText);
		args.putBundle(PARAMS, params);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// The target fragment must implement ConfirmCallback or this cast throws; with no target
		// fragment, listener stays null.
		this.listener = (ConfirmDialogFragment.ConfirmCallback) getTargetFragment();
		this.requestCode = getTargetRequestCode();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		Bundle params = this.getArguments().getBundle(PARAMS);
		String negButtonText = this.getArguments().getString(NEGATIVE_BUTTON_TEXT);
		String posButtonText = this.getArguments().getString(POSITIVE_BUTTON_TEXT);
		
		String title = this.getArguments().getString(TITLE);
		this.selectionMode = this.getArguments().getInt(SELECTION_MODE);
		this.fillInChoice = this.getArguments().getBoolean(FILL_IN_CHOICE);
		// choices must be non-null: the matching loops call size() on it whenever a selection is
		// given, and it backs the adapter.
		this.choices = this.getArguments().getParcelableArrayList(CHOICES);
		ArrayList<StringPairParcelable> selection = this.getArguments().getParcelableArrayList(SELECTION);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		
		//Setup layout
		View view = inflater.inflate(R.layout.dialog_choice, null);
		listView = (ListView)view.findViewById(R.id.listView1);
		RelativeLayout rlSingleFillIn = (RelativeLayout)view.findViewById(R.id.single_fill_in);
		RelativeLayout rlMultiFillIn = (RelativeLayout)view.findViewById(R.id.multi_fill_in);
		int plainLayout;
		ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
		// Matching compares each selected value with choice.label, not choice.value. Single mode
		// looks only at the first selection entry: with labels ["Red", "Green"], a selection of
		// "Green" gives index 1, while "Blue" matches nothing and becomes fillInText.
		if (this.selectionMode == SINGLE_CHOICE) //Simple choice
		{
			//Setup
			this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			plainLayout = android.R.layout.simple_list_item_single_choice;
			rlMultiFillIn.setVisibility(View.GONE);
			
			//Detect selection
			if (selection != null && selection.size() > 0)
			{
				String selectedValue = selection.get(0).value;
				int selectedIndex = -1;
				for (int interior = 0; interior < this.choices.size(); interior++)
				{
					ChoiceItem choice = this.choices.get(interior);
					if (StringUtils.equals(selectedValue, choice.label)) 
					{
						selectedIndex = interior;
						break;
					}
				}
				if (selectedIndex > -1) selectedIndexes.add(selectedIndex);
				else this.fillInText = selectedValue;
			}
			
			// With fill-in, row taps go to FavouritesItemClickListener instead of the auto-confirm
			// listener attached after the dialog is created.
			if (this.fillInChoice)
			{
				//Setup fill-in
				this.fillInEdit = (EditText)rlSingleFillIn.findViewById(R.id.text_single_fill_in);
				this.fillInEdit.setOnTouchListener(new TouchUncheckListener(this));
				this.fillInRadio = (RadioButton)rlSingleFillIn.findViewById(R.id.rb_fill_in);
				this.fillInRadio.setOnClickListener(new ClearSelectionListener(this));
				
				//Configure listener
				this.listView.setOnItemClickListener(new FavouritesItemClickListener(this));
				
				//Populate current value
				if (!StringUtils.isEmpty(this.fillInText))
				{
					// The unmatched preselected value is shown in the text box with its radio
					// checked, e.g. "Blue" from the example above.
					this.fillInEdit.setText(this.fillInText);
					this.fillInRadio.setChecked(true);
				}
				
			}
			else rlSingleFillIn.setVisibility(View.GONE);
		}	
		else //Multiselect choice
		{
			//Detect selection
			if (selection != null) for (StringPairParcelable sp : selection) 
			{
				// Each matched value adds its row index; each unmatched value overwrites
				// fillInText, so only the last one is kept, e.g. ["Green", "X", "Y"] checks row 1
				// and fills in "Y".
				String selectedValue = sp.value;
				boolean selectedFound = false;
				for (int interior = 0; interior < this.choices.size(); interior++)
				{
					ChoiceItem choice = this.choices.get(interior);
					if (StringUtils.equals(selectedValue, choice.label)) 
					{
						selectedIndexes.add(interior);
						selectedFound = true;
						break;
					}
				}
				if (!selectedFound) this.fillInText = selectedValue;
			}
			
			//Setup
			this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			plainLayout = android.R.layout.simple_list_item_multiple_choice;
			rlSingleFillIn.setVisibility(View.GONE);
			if (this.fillInChoice)
			{
				//Setup fill-in
				this.fillInEdit = (EditText)rlMultiFillIn.findViewById(R.id.text_multi_Fill_in);
				this.fillInEdit.setOnTouchListener(new ItemTouchListener(this));
				this.fillInCheck = (CheckBox)rlMultiFillIn.findViewById(R.id.cb_fill_in);
				
				//Populate current value
				if (!StringUtils.isEmpty(this.fillInText))
				{
					this.fillInEdit.setText(this.fillInText);
					this.fillInCheck.setChecked(true);
				}
			}
			else rlMultiFillIn.setVisibility(View.GONE);
		}
		
		//Configure list contents
		this.adapter = new ChoiceAdapter(this.getActivity(), plainLayout, this.choices);
		// plainLayout matches the mode chosen above; ChoiceAdapter.getView also inflates by mode
		// when it has no view to reuse.
		listView.setAdapter(adapter);
		
		//Configure default selection(s)
		if (this.selectionMode == SINGLE_CHOICE) //Simple choice
		{
			// Checks are applied only after setAdapter, using the indexes gathered in
			// selectedIndexes above.
			if (selectedIndexes.size() > 0) 
			{
				this.selectedIndex = selectedIndexes.get(0);
				listView.setItemChecked(this.selectedIndex, true);
			}
		}
		else
		{
			for (int interior : selectedIndexes) listView.setItemChecked(interior, true);
		}
		
		//Handle select action(s)
		builder.setTitle(title)
		.setView(view)
	    .setPositiveButton(posButtonText, new SelectionDialogListener(this, params))
	    .setNegativeButton(negButtonText, new ChoiceNegativeClickListener(this, params));
		
		// Both buttons received this fragment and the caller's params, so their listeners can read
		// the current selection and hand params back.
		final AlertDialog dialog = builder.create();
		
		// Auto-confirm is attached only after create() because it needs the dialog; in single mode
		// without fill-in, one tap on a row presses the positive button.
		if (this.selectionMode == SINGLE_CHOICE && !this.fillInChoice) this.listView.setOnItemClickListener(new ConfirmItemClickListener(this, dialog));
		
		return dialog;
    }
	
	/**
	 * Renders each choice as its label indented by three spaces per depth level.
	 */
	private class ChoiceAdapter extends ArrayAdapter<ChoiceItem>
	{
		private Context context;
		private LayoutInflater inflater;
		
		public ChoiceAdapter(Context context, int resourceId, List<ChoiceItem> objects) 
		{
			super(context, resourceId, objects);
			this.context = context;
			this.inflater = getActivity().getLayoutInflater();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			// A recycled row view is reused as is; a new one is inflated from the platform single-
			// or multiple-choice layout according to the current mode.
			if (view == null)
			{
				if (ChoiceItemsDialogFragment.this.selectionMode == SINGLE_CHOICE) view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
				else view = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
			}

			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			ChoiceItem item = ChoiceItemsDialogFragment.this.choices.get(position);
			int level = item.depth;
			// Example: depth 2 with label "Docs" gives six spaces then "Docs"; depth 0 adds
			// nothing.
			StringBuffer label = new StringBuffer();
			for (int interior = 0; interior < level; interior++) label.append("   ");
			label.append(ChoiceItemsDialogFragment.this.choices.get(position).label);
			tv.setText(label);

			return view;
		}
	}
	
	/**
	 * Parcelable choice row; value defaults to null and depth to 0 when a shorter constructor is
	 * used.
	 */
	public static class ChoiceItem implements Parcelable
	{
		
		public String value;
		public String label;
		public int depth;
		
		public ChoiceItem(String label)
		{
			this(null, label, 0);
		}
		
		public ChoiceItem(String value, String label)
		{
			this(value, label, 0);
		}
		
		public ChoiceItem(String label, int depth)
		{
			this(null, label, depth);
		}
		
		public ChoiceItem(String value, String label, int depth) 
		{
			this.value = value;
			this.label = label;
			this.depth = depth;
		}

		@Override
		public int describeContents() 
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			// Written as value, label, depth; createFromParcel below reads the same order, so the
			// two must change together.
			dest.writeString(this.value);
			dest.writeString(this.label);
			dest.writeInt(this.depth);
		}

		public static final Parcelable.Creator<ChoiceItem> CREATOR = new Parcelable.Creator<ChoiceItem>()
		{
			@Override
			public ChoiceItem createFromParcel(Parcel in)
			{
				String value = in.readString();
				String label = in.readString();
				int depth = in.readInt();
				return new ChoiceItem(value, label, depth);
			}

			@Override
			public ChoiceItem[] newArray(int size)
			{
				return new ChoiceItem[size];
			}
		};
		
	}

}
