/*
 * Fetches one URL through the site's cached HTTP session and streams the response body into a
 * file. The outcome is reported through the inherited status field: 1 once the whole body is
 * written, 2 otherwise. The callback and listener fields are only stored here.
 */
package com.evravex.spconnect3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Background task to download a specified URL to a specified destination file.
 */
public class FileDownloadTask extends BackgroundTask {
    public SiteConnection site;
    public String url;
    public File file;
    public Object callback;
    public Object listener;

    public FileDownloadTask(SiteConnection site, String url, File file, Object callback,
                            Object listener) {
        this.site = site;
        this.url = url;
        this.file = file;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public void run() {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // 2 is set on start and stays unless the file is written.
            status = 2;
            // The client and context come from a per-site cache, so this request shares whatever
            // session state that cached context carries.
            HttpSession session = MyApp.getCachedClient(site);
            HttpClient client = session.client;
            HttpContext context = session.context;
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get, context);
            // On any status other than 200 no file is written, and status stays 2.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();
                // Copies through a 10240-byte buffer until read returns -1 at the end of the body.
                // A 25000-byte body could arrive as reads of 10240, 10240 and 4520 bytes.
                byte[] buffer = new byte[1024 * 10];
                fileOutputStream = new FileOutputStream(this.file);
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                status = 1;
            }
            else
                // the unread answer would keep the site's connection from the next request
                EntityUtils.consume(response.getEntity());
        } catch (Exception ex) {
            // A failure partway leaves whatever bytes were already written in the file; status 2
            // is what marks the file as not complete.
            status = 2;
            ex.printStackTrace();
        }finally {
            // Errors while flushing or closing are only printed and leave status unchanged, so
            // status 1 can stand even if close fails.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
