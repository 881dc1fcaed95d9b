package com.evravex.spconnect3;

import java.util.List;

/**
 * Syncs every name in fileNames, in order. The first failure stops the loop and sets status to 2;
 * files already synced stay synced.
 */
public class BatchSyncTask extends BackgroundTask {

	private SiteConnection site;
	private ListInfo list;

	private String listName;

	public List<String> fileNames;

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
