/*
 * When run, finishes whichever activity currently hosts the given DocLibFragment.
 */
package com.evravex.spconnect3;

class ActivityFinishRunnable implements Runnable {

    final DocLibFragment activity;

    ActivityFinishRunnable(DocLibFragment activity) {

        this.activity = activity;
    }

    public void run() {
        this.activity.getActivity().finish();
    }
}
