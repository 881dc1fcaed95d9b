/*
 * Stores the palette index of the picked color for one choice and refreshes the list so its swatch
 * redraws.
 */
package com.evravex.spconnect3.calendar;

import com.android.colorpicker.ColorPickerSwatch;

class ColorSelectedListener implements ColorPickerSwatch.OnColorSelectedListener {
	final ColorItemClickListener parent;
	final int position;

	ColorSelectedListener(ColorItemClickListener parent, int position) {
		this.parent = parent;
		this.position = position;
	}

	@Override
	public void onColorSelected(int bgcolor) {
		// A color missing from colorIndexMap stores null, which the rows treat as the default
		// color.
		parent.dialog.itemColors.put(parent.dialog.categoryField.choices.get(position), parent.dialog.colorIndexMap.get(bgcolor));
		parent.dialog.adapter.notifyDataSetChanged();
	}
}
