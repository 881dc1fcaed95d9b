/*
 * Syncs the files of one remote document list into a local folder and shows a running status log.
 * onCreate reads the site, URLs, list and destination from its arguments. onActivityCreated starts
 * a SyncTask that loads list data, and onTaskFinished passes the result to onListTaskComplete,
 * which sets the list's absolute address and starts DownloadTask. DownloadTask pages through file
 * metadata, downloads each missing or changed file under the destination and appends to
 * statusMessages, which StatusLogAdapter displays. onPause sets paused, which the download loop
 * checks at page boundaries, and SyncCompleteTask shows a completion dialog at the end.
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadFilesFragment extends BaseFragment2 implements SyncTask.TaskListener {
    ListView listView;
    /**
     * checkedCount and updatedCount are written by the download thread and read in onPostExecute
     * for the summary line.
     */
    int checkedCount;
    int updatedCount;
    StatusLogAdapter adapter;
    /**
     * Both the download thread and main-thread callbacks append to this list, and the adapter
     * reads from it.
     */
    List<String> statusMessages;
    private SyncTask task = null;
    /**
     * Set by onPause and reset by onActivityCreated. Once it is set, DownloadTask stops before its
     * next page request or before walking the rows of the page just fetched.
     */
    boolean paused;

    private DownloadFilesListener listener;

    public static String TAG = "DownloadFilesFragment";

    private SiteConnection site;
    private String siteUrl;
    private String folderUrl;
    private ListInfo spList;
    private File destination;

    class DownloadTask extends AsyncTask<Void, String, Long> {
        // used by SyncCompleteTask to reach the fragment
        final DownloadFilesFragment fragment = DownloadFilesFragment.this;

        private DownloadTask() {
            super();
        }

        /**
         * Requests pages of 20 rows, each continuing from the token the previous page returned. It
         * stops when the token is empty or paused is set. Returns 0 on success and -1 when any
         * exception ends the run.
         */
        @Override
        protected Long doInBackground(Void... parameters) {
            Boolean updateFile = false;
            RowsetData result = null;
            String token = "";

            try {
                Uri listUri = Uri.parse(spList.listId);
                String strSiteUrlName = FileUtils.toFolderName(spList.title);
                String strListName = listUri.getLastPathSegment();
                String fileurl;
                String parentDirectory;
                String strParentFile;
                File targetDir;
                File targetFile;

                checkedCount = 0;
                updatedCount = 0;
                do {
                    if (paused) {
                        break;
                    }
                    statusMessages.add("Get document metadata ...");
                    publishProgress();

                    // result.name carries the continuation token for the next page; the first
                    // request uses an empty token.
                    result  = SpWebServiceUtil.getFilePage(site, spList.rootFolder, siteUrl, folderUrl, 20, token);
                    statusMessages.add("Got document metadata");

                    if (paused) {
                        break;
                    }
                    publishProgress();
                    token = result.name;

                    // Each row holds, in order, the file URL, parent path, file name, modified
                    // date and size in bytes. Name and path arrive as an id, then ';#', then the
                    // value, so '7;#a.docx' gives 'a.docx'.
                    for (String[] row : result.rows) {
                        // When external storage is not mounted, the rest of this page is skipped,
                        // but the next page is still requested.
                        if (!DocumentUtils.isExternalStorageMounted()) {
                            break;
                        }
                        fileurl = row[0];

                        parentDirectory = row[1];

                        String filename = row[2];

                        String modified = row[3];

                        String filesize = row[4];

                        filename = filename.split(";#")[1];

                        parentDirectory = parentDirectory.split(";#")[1];

                        // A path with no parent directory has no folder to map, so the row is
                        // skipped.
                        strParentFile = new File(parentDirectory).getParent();
                        if (strParentFile == null)
                            continue;

                        Log.v(TAG, "strParentFile = " + strParentFile);

                        // Drops any leading segments before the list name, then swaps the list
                        // name for the folder name made from the list title. For example,
                        // 'sites/team/Docs/Reports' with list name 'Docs' becomes 'Docs/Reports',
                        // then that folder name followed by '/Reports'.
                        if (!strParentFile.startsWith(strListName)) {
                            strParentFile = strParentFile.substring(strParentFile.indexOf(strListName));
                        }
                        strParentFile = StringUtils.replaceOnce(strParentFile, strListName, strSiteUrlName);

                        targetDir = new File(destination, strParentFile);
                        Log.v(TAG, "filename = " + filename);
                        targetFile = new File(targetDir, filename);
                        Log.v(TAG, "targetFile = " + targetFile.getAbsolutePath());

                        // Both the directory and the file are checked, so a name holding '..'
                        // cannot place the file outside destination.
                        if (!isInsideDestination(targetDir) || !isInsideDestination(targetFile)) {
                            Log.v(TAG, filename + " skipped, path outside destination");
                            continue;
                        }

                        updateFile = false;

                        // A local copy is kept only if it is newer than the server copy and the
                        // same size. For example, a 2048-byte local file saved after the server
                        // change is kept, while a 2000-byte one is downloaded again whatever its
                        // date.
                        if (targetFile.exists()) {
                            long targetMillis = targetFile.lastModified();
                            long serverMillis = FileUtils.parseDate(modified).getTime();
                            long targetFileSizeBytes;
                            long serverFileSizeBytes;
                            Boolean updateDateOK = false;
                            Boolean sameFileSize = false;


                            Log.v(TAG, "targetMillis = " + targetMillis + ", serverMillis = " + serverMillis);

                            updateDateOK = (targetMillis > serverMillis);

                            targetFileSizeBytes = targetFile.length();
                            serverFileSizeBytes = Long.parseLong(filesize);

                            Log.v(TAG, "targetFileSizeBytes = " + targetFileSizeBytes + ", serverFileSizeBytes = " + serverFileSizeBytes);
                            sameFileSize = (targetFileSizeBytes == serverFileSizeBytes);

                            if (updateDateOK && sameFileSize) {
                                updateFile = false;
                            } else {
                                updateFile = true;
                            }
                        } else {
                            updateFile = true;
                        }

                        Log.v(TAG, "bUpdate = " + updateFile);

                        checkedCount++;
                        if (updateFile) {
                            updatedCount++;
                            statusMessages.add(filename + " start download ...");
                            Log.v(TAG, filename + " start download");
                            publishProgress();
                            // Missing folders are created before the download writes the file. The
                            // download runs on this background thread, so files are fetched one at
                            // a time.
                            targetDir.mkdirs();
                            new FileDownloadTask(site, fileurl, targetFile, null, null).run();
                            Log.v(TAG, filename + " downloaded");
                            statusMessages.add(filename + " updated");
                        } else {
                            Log.v(TAG, filename + " no change");
                        }
                    }
                } while (!paused && !StringUtils.isEmpty(token));
            } catch (Exception ex) {
                // Any failure ends the whole sync, and the summary below reports it as failed.
                ex.printStackTrace();
                statusMessages.add("Synchronization failed: " + ex.getMessage());
                return new Long(-1L);
            }
            return new Long(0L);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Once the fragment has left its activity, progress updates no longer touch the list.
            if (getActivity()  != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            // A result below zero marks a failed run; the counts cover the files handled before
            // the loop ended.
            statusMessages.add((result != null && result < 0) ? "Synchronization failed" : "End Synchronization");
            statusMessages.add("Checked = " + checkedCount + ", Updated = " + updatedCount);
            // The completion dialog is posted rather than shown here, and SyncCompleteTask checks
            // again that the fragment still has an activity.
            new Handler().postDelayed(new SyncCompleteTask(this), 1);
        }
    }

    public interface DownloadFilesListener {
    }

    /**
     * Shows one status line per row, reusing inflated rows through a holder stored as the view
     * tag.
     */
    class StatusLogAdapter extends BaseAdapter {
        private Context context;

        public StatusLogAdapter(Context context) {
            this.context = context;
        }

        // The log grows on the download thread; the list sees the lines counted at the last
        // notification only.
        private int count;

        @Override
        public void notifyDataSetChanged() {
            count = statusMessages.size();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return statusMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            StatusRowHolder holder = null;
            if (row == null) {
                LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
                row = getActivity().getLayoutInflater().inflate(R.layout.download_files, null);
                holder = new StatusRowHolder();
                holder.textView = ((TextView) row.findViewById(R.id.txtTitle));
                row.setTag(holder);
            } else {
                holder = (StatusRowHolder) row.getTag();
            }

            String msg = (String) statusMessages.get(position);
            holder.textView.setText(msg);
            return row;
        }

        class StatusRowHolder {
            TextView textView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, String.format("onDestroy()"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v(TAG, String.format("onDestroyView()"));

    }

    @Override
    public void onDetach() {
        Log.v(TAG, "OnDetach");
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause()");
        // Any running DownloadTask ends at its next check. onResume does not clear the flag, so a
        // new run starts only when onActivityCreated runs again.
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, String.format("onStart()"));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, String.format("onStop()"));

    }

    @Override
    public void onTaskStarted(int taskId) {
        Bundle args = new Bundle();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated(" + savedInstanceState + ")");
        super.onActivityCreated(savedInstanceState);

        // Each time the activity is created, the log, counters and paused flag start fresh and a
        // new list load begins. listView must already be set by onCreateView, and spList by the
        // arguments.
        statusMessages = new ArrayList<String>();
        adapter = new StatusLogAdapter(getActivity());
        listView.setAdapter(adapter);

        updatedCount = 0;
        checkedCount = 0;
        paused = false;
        statusMessages.add("Start Synchronization ...");
        statusMessages.add("Get List Data ...");
        adapter.notifyDataSetChanged();

        // Task id 32 is one of the ids onTaskFinished accepts.
        task = new SyncTask(32, this, new ListLoadTask(site, siteUrl, spList.rootFolder, MyApp.useCache));
        task.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.site = getArguments().getParcelable("Site");
            this.siteUrl = getArguments().getString("SiteUrl");
            this.folderUrl = getArguments().getString("FolderUrl");
            this.spList = getArguments().getParcelable("SPList");
            this.destination = (File) getArguments().getSerializable("Destination");
            Log.v(TAG, "_SiteUrl = " + siteUrl);
        }
    }

    @Override
    public void onTaskFinished(int taskId, Runnable hTask, Boolean error) {
        // Failed tasks and other ids are ignored here, so a failed list load adds nothing to the
        // log.
        if (!error) {
            // both task ids deliver list data
            if ((taskId == 21) || (taskId == 32)){
                statusMessages.add("Got List Data.");
                adapter.notifyDataSetChanged();
                this.onListTaskComplete((ListLoadTask)hTask);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fragment_download_files, container, false);
        listView = (ListView)v.findViewById(R.id.listView1);
        return v;
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        listener = (DownloadFilesFragment.DownloadFilesListener) getTargetFragment();
    }



    /**
     * Compares canonical paths, which resolve '..' and symbolic links, and requires a separator
     * after the base so a sibling with a longer name fails. With base '/data/sync',
     * '/data/sync/a.txt' passes but '/data/sync2/a.txt' does not. A null destination uses the
     * current directory as the base.
     */
    private boolean isInsideDestination(File file) throws IOException {
        String basePath = (destination != null ? destination : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    private void onListTaskComplete(ListLoadTask task) {
        Log.v(TAG, "onInitListTaskComplete()");

        int pageSize = MyApp.pageSize;

        // status 1 means the list was loaded
        if (task.status == 1) {
            String strListName1 = task.title;

            if (!StringUtils.isEmpty(strListName1)) {
                try {
                    URL siteURL = new URL(siteUrl);
                    // Rebuilds the list's absolute address from the site URL's protocol and
                    // authority, with task.title as the path. toASCIIString percent-encodes
                    // characters such as spaces. If this fails, the old listId is kept and the
                    // download still starts.
                    URI listURI = new URI(siteURL.getProtocol(), siteURL.getAuthority(), strListName1, null, null);
                    spList.listId = listURI.toASCIIString();
                    Log.v(TAG, "_SPList._EncodedAbsUrl = " + spList.listId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            new DownloadTask().execute();
        } else {
            String strMsg = null;
            Exception error = task.error;
            // The error detail is appended only when the error has a non-empty message.
            if ((error == null) || (StringUtils.isEmpty(error.getMessage()))) {
                strMsg = "Error initializing list.";
            }
            else {
                strMsg = "Error initializing list. " + task.error.getMessage();
            }
            showMessageDialog("Error initializing list", strMsg);
        }
    }

}
