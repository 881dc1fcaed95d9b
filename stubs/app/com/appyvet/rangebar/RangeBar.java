/*
 * Stand-in for the range bar library (com.appyvet.rangebar), which no package registry serves: a
 * small View written from the app's calls. Two thumbs sit on the index steps 0..23 of a bar (the
 * app picks hours of the day with it; the tick value of an index is the index itself). The thumbs
 * are dragged by touch; each change of the left or right index is reported to the listener, and
 * each thumb is labelled with its value passed through the formatter. Usable from a layout XML.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    private static final int TICK_COUNT = 24;
    private static final int BAR_COLOR = 0xFFBDBDBD;
    private static final int ACTIVE_COLOR = 0xFF009688;
    private static final int TEXT_COLOR = 0xFF616161;

    private int leftIndex = 0;
    private int rightIndex = TICK_COUNT - 1;
    // 0: no thumb is dragged, 1: the left one, 2: the right one
    private int dragged = 0;
    private OnRangeBarChangeListener listener;
    private IRangeBarFormatter formatter;

    private final float density;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    /**
     * Layout attributes go only to View here, and the bar always has 24 ticks. The library's
     * RangeBar reads its ticks, colors and pins from those attributes.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    /**
     * An out-of-range index is clamped here. The library's RangeBar throws
     * IllegalArgumentException for it instead.
     */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        setIndices(leftPinIndex, rightPinIndex);
    }

    private void setIndices(int left, int right) {
        left = Math.max(0, Math.min(TICK_COUNT - 1, left));
        right = Math.max(0, Math.min(TICK_COUNT - 1, right));
        if (left == leftIndex && right == rightIndex) {
            return;
        }
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, String.valueOf(leftIndex), String.valueOf(rightIndex));
        }
    }

    private String label(int index) {
        String value = String.valueOf(index);
        return formatter != null ? formatter.format(value) : value;
    }

    // Room at each end for the thumb and half a label.
    private float sideMargin() {
        return 24 * density;
    }

    private float xOf(int index) {
        float start = getPaddingLeft() + sideMargin();
        float end = getWidth() - getPaddingRight() - sideMargin();
        return start + (end - start) * index / (TICK_COUNT - 1);
    }

    private int indexAt(float x) {
        float start = getPaddingLeft() + sideMargin();
        float end = getWidth() - getPaddingRight() - sideMargin();
        int index = Math.round((x - start) * (TICK_COUNT - 1) / (end - start));
        return Math.max(0, Math.min(TICK_COUNT - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (240 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        float wanted = textPaint.getTextSize() * 1.5f + 2 * thumbRadius + 12 * density;
        int height = resolveSize((int) wanted + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barY = getHeight() - getPaddingBottom() - thumbRadius - 4 * density;
        float left = xOf(leftIndex);
        float right = xOf(rightIndex);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(BAR_COLOR);
        canvas.drawLine(xOf(0), barY, xOf(TICK_COUNT - 1), barY, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < TICK_COUNT; i++) {
            canvas.drawCircle(xOf(i), barY, 2 * density, paint);
        }

        paint.setColor(ACTIVE_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
        canvas.drawLine(left, barY, right, barY, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(left, barY, thumbRadius, paint);
        canvas.drawCircle(right, barY, thumbRadius, paint);

        float textY = barY - thumbRadius - 6 * density;
        canvas.drawText(label(leftIndex), left, textY, textPaint);
        if (rightIndex != leftIndex) {
            canvas.drawText(label(rightIndex), right, textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a shared step, the side of the touch decides.
                float toLeft = Math.abs(event.getX() - xOf(leftIndex));
                float toRight = Math.abs(event.getX() - xOf(rightIndex));
                if (toLeft < toRight || (toLeft == toRight && event.getX() < xOf(leftIndex))) {
                    dragged = 1;
                } else {
                    dragged = 2;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveDragged(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDragged(index);
                return true;
            case MotionEvent.ACTION_UP:
                moveDragged(index);
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragged = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // A thumb stops at the other one, so the left index never passes the right one.
    private void moveDragged(int index) {
        if (dragged == 1) {
            setIndices(Math.min(index, rightIndex), rightIndex);
        } else if (dragged == 2) {
            setIndices(leftIndex, Math.max(index, leftIndex));
        }
    }
}
