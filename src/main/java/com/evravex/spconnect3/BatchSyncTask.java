package com.evravex.spconnect3;

import java.util.List;

/**
 * Deletes every attachment named in fileNames from the item, in order. Status 2 tells that the loop
 * threw; attachments already deleted stay deleted.
 */
public class BatchSyncTask extends BackgroundTask {

	private SiteConnection site;
	private ListInfo list;

	private String listName;

	public List<String> fileNames;

	public BatchSyncTask(SiteConnection site, ListInfo list, String listName, List<String> fileNames) {
		this.site = site;
		this.list = list;
		this.listName = listName;
		this.fileNames = fileNames;
	}

	@Override
	public void run() {

		try {

			// fileNames must be set before run, or the loop throws and the status becomes 2.
			for (String fileName: fileNames){

				SpWebServiceUtil.deleteAttachment(site, list, listName, fileName);

			}

		} catch (Exception x) {
			status = 2;
			x.printStackTrace();
		}

	}

}
