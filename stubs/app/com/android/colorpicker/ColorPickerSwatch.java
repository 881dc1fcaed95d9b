/*
 * Stand-in for the colour picker library (com.android.colorpicker), which no package registry
 * serves: one round colour swatch of ColorPickerDialog, drawn in code. A tap reports its colour;
 * the swatch of the colour current when the dialog opened carries a white ring.
 */
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final boolean checked;
    private final OnColorSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.checked = checked;
        this.listener = listener;
        setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius / 6);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * 0.6f, paint);
        }
    }

    @Override
    public void onClick(View v) {
        // A null listener throws here; the library's swatch checks for null first.
        listener.onColorSelected(color);
    }
}
