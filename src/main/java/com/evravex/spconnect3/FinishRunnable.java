package com.evravex.spconnect3;

/**
 * Finishes the activity that hosts the given fragment.
 */
class FinishRunnable implements Runnable {

    final DocLibFragment activity;

    FinishRunnable(DocLibFragment activity) {

        this.activity = activity;
    }

    public void run() {
        // Posted after a batch upload whose screen finishes at once, so it may find the screen
        // already detached.
        if (this.activity.getActivity() != null)
            this.activity.getActivity().finish();
    }
}
