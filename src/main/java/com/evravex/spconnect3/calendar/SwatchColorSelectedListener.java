/*
 * Takes the color picked in the picker, maps it back to its palette index in the dialog and tints
 * the swatch with it.
 */
package com.evravex.spconnect3.calendar;

import com.evravex.spconnect3.FileUtils;

class SwatchColorSelectedListener implements com.android.colorpicker.ColorPickerSwatch.OnColorSelectedListener
{
    final ColorSwatchClickListener holder;

    SwatchColorSelectedListener(ColorSwatchClickListener holder)
    {
        this.holder = holder;
    }

    @Override
    public void onColorSelected(int color) {
        // colorIndexMap must contain every palette color; a missing key yields null, which throws
        // on unboxing.
        holder.owner.colorIndex = holder.owner.colorIndexMap.get(color);
        FileUtils.tintDrawable(holder.swatch, color);
    }
}
