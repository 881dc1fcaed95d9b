package com.evravex.spconnect3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A button whose art is a placeholder shape (a row's menu button, a favourite's handle, the
 * calendar's previous and next): the word given as android:text is written over the shape. Without
 * a button style and not focusable, it sits in a list row as a plain image does, and the row still
 * takes its taps.
 */
public class WordButton extends ImageButton {

	private final String word;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordButton(Context context, AttributeSet attrs) {

		// Style 0 asks for no default style attribute, so no button background is applied.
		super(context, attrs, 0);
		setFocusable(false);

		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		word = a.getString(0);
		a.recycle();

		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		// Text size is 10 sp, so it follows the user's font scale.
		paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// The baseline puts the text's vertical centre at mid-height. Ascent is negative: ascent
		// -9, descent 3 on a 40 px view give (40 + 9 - 3) / 2 = 23.
		canvas.drawText(word, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
