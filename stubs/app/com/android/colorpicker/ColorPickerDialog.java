/*
 * Stand-in for the colour picker library (com.android.colorpicker), which no package registry
 * serves: a small dialog written from the app's calls. It shows the given colours as round swatches
 * in rows of the given number of columns, reports the one tapped to the listener and closes.
 */
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.LinearLayout;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    private ColorPickerSwatch.OnColorSelectedListener listener;

    /**
     * Keeps the settings in the arguments, so a recreated dialog shows the same swatches. size is
     * the number of palette entries shown (the callers pass the palette length).
     */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        setArguments(args);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray("colors");
        int selectedColor = args.getInt("selected_color");
        int columns = Math.max(1, args.getInt("columns"));
        // The library's size argument picks the swatch size, large or small; here it caps how many
        // colours are shown.
        int count = Math.min(args.getInt("size"), colors.length);

        float density = getResources().getDisplayMetrics().density;
        int side = (int) (48 * density);
        int margin = (int) (4 * density);

        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(4 * margin, 4 * margin, 4 * margin, 4 * margin);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                grid.addView(row);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            row.addView(new ColorPickerSwatch(getActivity(), colors[i], colors[i] == selectedColor, this), params);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title_id"))
                .setView(grid)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        // The listener is not kept across a recreation of the dialog; the tap then only closes it.
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
