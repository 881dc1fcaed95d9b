/*
 * Runs after a download ends and shows the completion message and refreshes the log. It does this
 * only while the fragment still has an activity.
 */
package com.evravex.spconnect3;

class SyncCompleteTask implements Runnable {
    final DownloadFilesFragment.DownloadTask task;

    SyncCompleteTask(DownloadFilesFragment.DownloadTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        if (task.fragment.getActivity() != null) {
            task.fragment.showMessageDialog("",
                    task.fragment.getString(R.string.synchronization_complete));
            task.fragment.adapter.notifyDataSetChanged();
        }
    }
}
