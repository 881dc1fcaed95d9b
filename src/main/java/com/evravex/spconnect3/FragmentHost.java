package com.evravex.spconnect3;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Defines methods to show a named fragment and to pop the back stack.
 */
public interface FragmentHost {

	// Displays a fragment with the specified class name.
    public void showFragment(Fragment target, final String className, final Bundle extras, final String tag);
    /**
     * Removes the back stack entry with this name and every entry above it.
     */
    public void popBackStack(final String name);
}
