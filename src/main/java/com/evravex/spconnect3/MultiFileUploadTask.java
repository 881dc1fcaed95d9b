/*
 * Uploads each local file path in turn with SpWebServiceUtil.addAttachment, against the stored
 * folder path and list id. The first failure stops the remaining uploads and sets status 2. If
 * there is no failure, status is left as the BackgroundTask constructor set it.
 */
package com.evravex.spconnect3;

import java.io.File;
import java.util.List;

public class MultiFileUploadTask extends BackgroundTask {
	private SiteConnection context;
	private String folderPath;
	private String serverUrl;
	private String listId;
	public List<String> filePaths;
	
	public MultiFileUploadTask(SiteConnection context, 
            String folderPath, String serverUrl, String listId, List<String> filePaths) {
		super();
		this.context = context;
		this.folderPath = folderPath;
		this.serverUrl = serverUrl;
		this.listId = listId;
		this.filePaths = filePaths;
	}
	
	@Override
	public void run() {
		try {
		    // A null filePaths list throws inside the try and is recorded as a failure like any
		    // other.
		    for (String filePath: filePaths) {
    			SpWebServiceUtil.addAttachment(
                        context, serverUrl, this.folderPath, listId, new File(filePath));
		    }
		} catch (Exception err) {
			this.status = 2;
			err.printStackTrace();
		}
	}
}
