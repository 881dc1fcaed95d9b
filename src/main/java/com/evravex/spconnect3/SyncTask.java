package com.evravex.spconnect3;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * Runs a BackgroundTask off the UI thread and reports its start and end, with the task id, to a
 * listener on the UI thread. A screen that is gone (no longer added to its activity) hears nothing.
 */
public class SyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Receives the start and the end of a task. The finished task is handed back so the listener
     * can read its result; cancelled is true when it was stopped.
     */
    public interface TaskListener {
        public void onTaskStarted(int taskId);
        public void onTaskFinished(int taskId, Runnable task, Boolean cancelled);
    }

    private final int taskId;
    private final TaskListener listener;
    private final BackgroundTask task;

    public SyncTask(int taskId, TaskListener listener, BackgroundTask task) {
        this.taskId = taskId;
        this.listener = listener;
        this.task = task;
    }

    private boolean listening() {
        // A fragment listener counts only while added; any other listener is always told.
        return listener != null && (!(listener instanceof Fragment) || ((Fragment) listener).isAdded());
    }

    @Override
    protected void onPreExecute() {
        if (listening())
            listener.onTaskStarted(taskId);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on a worker thread. Exceptions from run() are not caught here.
        task.run();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Called only when not cancelled. onCancelled takes its place otherwise, so the end is
        // reported once.
        if (listening())
            listener.onTaskFinished(taskId, task, Boolean.FALSE);
    }

    /**
     * The task is told to stop too; the listener then gets it back as cancelled.
     */
    @Override
    protected void onCancelled() {
        // The task is stopped even when nobody is listening.
        task.cancel();
        if (listening())
            listener.onTaskFinished(taskId, task, Boolean.TRUE);
    }
}
