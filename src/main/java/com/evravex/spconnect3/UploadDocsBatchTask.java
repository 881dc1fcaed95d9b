/*
 * Uploads local files one at a time with HTTP PUT, reporting through the inherited `status` field.
 * Each file goes to the folder URL joined with its file name, or to the list's web URL when no
 * folder is given. A response other than 200 or 201 sets `status` to 2 and records any error
 * header, but the loop continues, and a later success sets `status` back to 1. So `status` and
 * `statusCode` describe only the last file processed, while `errorMessage` keeps the latest error
 * text. An exception ends the batch, sets `status` to 2 and stores it in `error`.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;

public class UploadDocsBatchTask extends BackgroundTask
{
    private SiteConnection clientContext;
    private String siteUrl;
    public int statusCode;
    public String errorMessage = null;
    public Exception error = null;
    public ListInfo requestContext;
    public String folderUrl;
    public ArrayList<File> files;
    public String destinationPath;
    public Bundle resultBundle;
    private ArrayList<ContentType> items;
    
    public UploadDocsBatchTask(final ListInfo requestContext, final String folderUrl, final ArrayList<File> files, final ArrayList<ContentType> items, final String destinationPath, final Bundle resultBundle) {
        // The connection and web URL are read from the list info at construction.
        this.clientContext = requestContext.connection;
        this.requestContext = requestContext;
        this.siteUrl = requestContext.webUrl;
        this.folderUrl = folderUrl;
        this.files = files;
        this.items = items;
        this.destinationPath = destinationPath;
        this.resultBundle = resultBundle;
    }
    
    @Override
    public void run() {
        try {
            for (final File file : this.files) {
                String a;
                if (StringUtils.isEmpty(this.folderUrl)) {
                    a = FileUtils.joinUrl(this.requestContext.webUrl, file.getName());
                }
                else {
                    a = FileUtils.joinUrl(this.folderUrl, file.getName());
                }
                final HttpPut httpPut = new HttpPut(a);
                httpPut.setEntity(new FileEntity(file, "application/octet-stream"));
                Log.v("UploadDocsBatchRunnable", "Start executing PUT - " + a);
                // A client and context are fetched from the app's cache for this connection on
                // every file.
                final HttpSession cachedClient = MyApp.getCachedClient(this.clientContext);
                final HttpResponse execute = cachedClient.client.execute(httpPut, cachedClient.context);
                this.statusCode = execute.getStatusLine().getStatusCode();
                // The response body is closed unread before the status is checked.
                final InputStream content = execute.getEntity().getContent();
                if (content != null) {
                    content.close();
                }
                if (this.statusCode != 200 && this.statusCode != 201) {
                    final Header firstHeader = execute.getFirstHeader("X-MSDAVEXT_Error");
                    if (firstHeader != null) {
                        // Single-argument `URLDecoder.decode` uses the platform default charset.
                        this.errorMessage = URLDecoder.decode(firstHeader.getValue());
                    }
                    this.status = 2;
                    continue;
                }
                this.status = 1;
            }
        }
        catch (Exception error) {
            this.status = 2;
            this.error = error;
            error.printStackTrace();
        }
    }
}
