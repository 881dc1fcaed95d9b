/*
 * Two hooks a caller invokes when work starts and when it finishes.
 */
package com.evravex.spconnect3;

public interface ProgressListener {
    void onStart();
    void onFinish();
}
