/*
 * ScrollView that tells a listener when a scroll runs into an edge. The framework's overScrollBy
 * calls onOverScrolled, so the override of overScrollBy records the requested delta first and
 * onOverScrolled then hands that delta to the listener. The listener is called only for clamped
 * scrolls.
 */
package com.evravex.spconnect3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewBoundary extends ScrollView
{
    public interface OverScrollListener
    {
        void onOverScrolled(ScrollView scrollView, int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    private OverScrollListener onOverScrolledListener;
    /**
     * Despite their names, these fields hold the deltaX and deltaY of the latest overScrollBy
     * call, not a scroll position.
     */
    private int scrollX;
    private int scrollY;

    public ScrollViewBoundary(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ScrollViewBoundary(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollViewBoundary(Context context)
    {
        super(context);
    }

    public OverScrollListener getOnOverScrolledListener() {
        return onOverScrolledListener;
    }
    @Override
    protected void onOverScrolled(int scrollX, int scrollY,
                                  boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Scrolls that stay inside the content range are not reported.
        if (onOverScrolledListener != null && (clampedX || clampedY)) {
            // Passes the stored deltas instead of the clamped positions received here, so a drag
            // asking for -30 pixels at the top arrives as scrollY -30.
            onOverScrolledListener.onOverScrolled(this, this.scrollX, this.scrollY, clampedX, clampedY);
        }
    }

    @Override protected boolean overScrollBy (int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        this.scrollX = deltaX; this.scrollY = deltaY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setOnOverScrolledListener(OverScrollListener onOverScrolledListener) {
        this.onOverScrolledListener = onOverScrolledListener;
    }
}
