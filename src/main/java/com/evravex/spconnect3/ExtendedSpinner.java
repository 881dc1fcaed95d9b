package com.evravex.spconnect3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner that can set a position quietly and that reports reselection of the same item.
 */
public class ExtendedSpinner extends Spinner {

    int lastPosition = -1;

    public ExtendedSpinner(Context context) {
        super(context);
    }

    public void selectPosition(int pos, boolean anim, boolean ignore) {
        // If ignore param given, unassign item selected listener, programatically set position,
        // then reset listener
        AdapterView.OnItemSelectedListener selectedListener = getOnItemSelectedListener();
        // Detaching the listener stops the programmatic change from firing onItemSelected.
        if (ignore) setOnItemSelectedListener(null);
        super.setSelection(pos, anim);
        if (ignore) setOnItemSelectedListener(selectedListener);
        lastPosition = pos;
    }

    @Override
    public void setSelection(int pos) {
        super.setSelection(pos);
        // Notify the listener again when the same position is reselected
        if (pos == getSelectedItemPosition() && lastPosition == pos
                && getOnItemSelectedListener() != null) {
            // Only notified when a listener is set.
            getOnItemSelectedListener().onItemSelected(null, null, pos, 0);
        }
        lastPosition = pos;
    }

    public ExtendedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
