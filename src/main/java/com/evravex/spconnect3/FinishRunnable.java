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
        this.activity.getActivity().finish();
    }
}
