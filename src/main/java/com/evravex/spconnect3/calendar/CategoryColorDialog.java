/*
 * Dialog fragment that lists the choices of a category field and lets the user give each one a
 * color from the colors_array palette. newInstance packs the field, a choice-to-color map and a
 * default color into the arguments. onActivityCreated takes the result callback and request code
 * from the target fragment and builds a reverse lookup from color value to palette index.
 * onCreateDialog unpacks the arguments into a working copy and shows the list. A row tap opens a
 * picker through ColorItemClickListener, ColorSelectedListener writes the pick back and refreshes
 * the list, and OK hands the map on through SaveClickListener.
 */
package com.evravex.spconnect3.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evravex.spconnect3.BaseDialogFragment;
import com.evravex.spconnect3.CategoryField;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;

import java.util.HashMap;

public class CategoryColorDialog extends BaseDialogFragment {

	CategoryField categoryField;
	/**
	 * Maps each choice's text to an index into colors_array, not to a color value; the listeners
	 * read and write it directly.
	 */
	HashMap<String, Integer> itemColors;
	/**
	 * Also an index into colors_array, used for any choice that has no entry in itemColors.
	 */
	int defaultColor;
	public int requestCode;

	public com.evravex.spconnect3.ConfirmDialogFragment.ConfirmCallback listener = null;

	/**
	 * Values go into the fragment arguments rather than fields, so onCreateDialog can read them
	 * again when the fragment is rebuilt.
	 */
	public static CategoryColorDialog newInstance(final CategoryField categoryField, final HashMap<String, Integer> itemColors, int defaultColor) {
		CategoryColorDialog dialog2 = new CategoryColorDialog();
		Bundle args = new Bundle();
		args.putParcelable("category_field", categoryField);
		args.putSerializable("category_item_colors", itemColors);
		args.putInt("default_color", defaultColor);

		dialog2.setArguments(args);
		return dialog2;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The callback comes from getTargetFragment(), cast with no check, so whatever getTargetFragment() returns must implement
		// ConfirmCallback or the cast fails here.
		this.listener = (com.evravex.spconnect3.ConfirmDialogFragment.ConfirmCallback) getTargetFragment();
		this.requestCode = this.getTargetRequestCode();
		// If the palette holds the same color twice, the later index wins; with colors {A, B, A},
		// color A maps to 2.
		this.colorIndexMap = new HashMap<>();
		final Resources resources = MyApp.getAppContext().getResources();
		final int[] ecolors = resources.getIntArray(R.array.colors_array);
		for (int i = 0; i < ecolors.length; i++) {
			this.colorIndexMap.put(ecolors[i],i);
		}
	}

	/**
	 * Filled in onActivityCreated; ColorSelectedListener uses it to turn a picked color value back
	 * into a palette index.
	 */
	HashMap<Integer,Integer> colorIndexMap;
	ColorItemAdapter adapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		this.categoryField = (CategoryField) args.getParcelable("category_field");
		HashMap<String, Integer> itemColorsSource = (HashMap<String, Integer>) args.getSerializable("category_item_colors");
		// With no map passed in, the map starts empty and every row falls back to defaultColor.
		if (itemColorsSource == null) {
			itemColors = new HashMap<>();
		}
		else {
			// Edits go to this copy, so the map passed in is not changed by picking colors.
			itemColors = new HashMap<>(itemColorsSource);
		}
		defaultColor = args.getInt("default_color");

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.pick_event_colors_dialog, null);
		adapter = new ColorItemAdapter();
		ListView listView = (ListView)view.findViewById(R.id.listViewCategoryItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ColorItemClickListener(this));

		String ok_text = getString(R.string.ok);
		String cancel_text = getString(R.string.cancel);

		builder.setTitle(R.string.set_color)
				.setView(view)
				.setPositiveButton(ok_text, new SaveClickListener(this))
				.setNegativeButton(cancel_text, new CancelClickListener(this));

		return builder.create();
	}

	class ColorItemAdapter extends BaseAdapter {

		/**
		 * One row per choice; row positions are indexes into categoryField.choices.
		 */
		public int getCount() {
			return categoryField.choices.size();
		}

		public Object getItem(int position) {
			return categoryField.choices.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View initialView, final ViewGroup parent) {
			String displayValue = (String) getItem(position);
			// A recycled row view is reused and only its swatch and text are reset.
			View view = initialView;
			if (view == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				view = inflater.inflate(R.layout.event_color_row, parent, false);
			}

			ImageView imgRect = (ImageView) view.findViewById(R.id.imgRect);

			// Lookup is by choice text, so two choices with the same text share one color.
			Integer bgcolorIndex = itemColors.get(categoryField.choices.get(position));
			if (bgcolorIndex == null) {
				bgcolorIndex = defaultColor;
			}

			final Resources resources = MyApp.getAppContext().getResources();
			final int[] ecolors = resources.getIntArray(R.array.colors_array);
			// The stored index must lie within colors_array; an index at or past its length throws
			// here.
			int bgcolor = ecolors[bgcolorIndex];

			// The swatch may be backed by any of three drawable types, so each is colored in its
			// own way; any other drawable type is left unchanged.
			Drawable draw = imgRect.getDrawable();
			if (draw instanceof ShapeDrawable) {
				ShapeDrawable sd = (ShapeDrawable) draw;
				sd.getPaint().setColor(bgcolor);
			} else if (draw instanceof GradientDrawable) {
				GradientDrawable sd = (GradientDrawable) draw;
				sd.setColor(bgcolor);
			} else if (draw instanceof ColorDrawable) {
				ColorDrawable sd = (ColorDrawable) draw;
				sd.setColor(bgcolor);
			}

			TextView textView = (TextView) view.findViewById(R.id.txtCategoryItem);
			textView.setText(displayValue);

			return view;

		}
	}

	}
