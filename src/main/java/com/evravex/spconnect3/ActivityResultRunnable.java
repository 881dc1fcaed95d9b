package com.evravex.spconnect3;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Hands an activity result that reached the container on to the screen it shows; nested
 * fragments do not get activity results by themselves.
 */
class ActivityResultRunnable implements Runnable {
    final FragmentContainerFragment owner;
    final int requestCode;
    final int resultCode;
    final Intent data;

    ActivityResultRunnable(FragmentContainerFragment owner, int requestCode, int resultCode, Intent data) {
        this.owner = owner;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public void run() {
        // The result may come after the container has been removed; the child fragment manager is
        // then not usable, so the result is dropped.
        if (!owner.isAdded())
            return;
        // Only the child shown in the container right now gets the result.
        Fragment child = owner.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (child != null)
            child.onActivityResult(requestCode, resultCode, data);
    }
}
