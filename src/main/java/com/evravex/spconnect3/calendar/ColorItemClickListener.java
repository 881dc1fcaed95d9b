/*
 * Opens a color picker for the tapped category choice, with that choice's current palette color
 * already selected.
 */
package com.evravex.spconnect3.calendar;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;

import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;
import com.android.colorpicker.ColorPickerDialog;

class ColorItemClickListener implements AdapterView.OnItemClickListener {
	final CategoryColorDialog dialog;

	ColorItemClickListener(CategoryColorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Same fallback as the list rows: a choice with no stored index uses the dialog's default
		// index.
		Integer bgcolorIndex = dialog.itemColors.get(dialog.categoryField.choices.get(position));
		if (bgcolorIndex == null) {
			bgcolorIndex = dialog.defaultColor;
		}

		final Resources resources = MyApp.getAppContext().getResources();
		final int[] ecolors = resources.getIntArray(R.array.colors_array);
		int bgcolor = ecolors[bgcolorIndex];

		ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
		// The picker is offered the whole palette in 4 columns, with bgcolor preselected.
		colorPickerDialog.initialize(R.string.set_color, ecolors, bgcolor, 4, ecolors.length);
		colorPickerDialog.show(dialog.getFragmentManager(), "color_picker");
		// The tapped position is kept in the listener, so the pick that comes later is stored for
		// the right choice.
		colorPickerDialog.setOnColorSelectedListener(new ColorSelectedListener(this, position));

	}
}
