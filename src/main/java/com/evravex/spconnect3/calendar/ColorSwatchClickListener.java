/*
 * Opens a color picker when the calendar color swatch is tapped, preselecting the color at the
 * dialog's current colorIndex. The selection comes back through SwatchColorSelectedListener, which
 * updates that index and tints the same swatch.
 */
package com.evravex.spconnect3.calendar;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.evravex.spconnect3.R;

class ColorSwatchClickListener implements View.OnClickListener
{
    final CalendarSyncDialogFragment owner;
    final int[] colors;
    final Drawable swatch;

    ColorSwatchClickListener(CalendarSyncDialogFragment owner, int[] colors, Drawable swatch)
    {
        this.owner = owner;
        this.colors = colors;
        this.swatch = swatch;
    }

    @Override
    public void onClick(View v)
    {
        // colorIndex must lie within colors, or this lookup throws before any picker is shown.
        final int color = colors[owner.colorIndex];
        com.android.colorpicker.ColorPickerDialog colorPickerDialog = new com.android.colorpicker.ColorPickerDialog();
        // Lays the picker out in 4 columns and passes the full palette length as its size.
        colorPickerDialog.initialize(R.string.title,
                colors,
                color,
                4, colors.length);

        colorPickerDialog.show(owner.getFragmentManager(), "color_picker");
        colorPickerDialog.setOnColorSelectedListener(new SwatchColorSelectedListener(this));

    }
}
