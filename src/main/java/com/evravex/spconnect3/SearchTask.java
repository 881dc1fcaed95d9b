/*
 * Runs a search against one site connection in the background. The SharePoint version stored for
 * the site picks the web-service search for version 14 and below, and the post-query search above
 * that. The caller reads the outcome from the public status and result fields once run has
 * finished.
 */
package com.evravex.spconnect3;

import com.evravex.spconnect3.search.SearchResult;

public class SearchTask extends BackgroundTask {
	private SiteConnection account;
	private String query;
	private String webUrl;
	private String viewName;
	private int startRow;
	private int rowLimit;
	private boolean useFallback;
	// 1 while running and after success, 2 on error
	public int status;
	public SearchResult result;
	
	public SearchTask(SiteConnection siteConnectionParm, String queryParm, String webUrlParm, String viewNameParm, int startRowParm, int rowLimitParm, boolean useFallbackParm) {
		this.account = siteConnectionParm;
		this.query = queryParm;
		this.webUrl = webUrlParm;
		this.viewName = viewNameParm;
		this.startRow = startRowParm;
		this.rowLimit = rowLimitParm;
		this.useFallback = useFallbackParm;
		status = 1;
		// Starting with an empty result keeps result non-null before run assigns it.
		result = new SearchResult();
	}

	@Override
	public void run() {
		try {
			int sharePointVersion = SiteDatabase.getInstance().getSharePointVersion(account.id);
			if (sharePointVersion <= 14) {
				result = SpWebServiceUtil.search(account, query, sharePointVersion, webUrl, viewName, startRow, rowLimit, useFallback);
		    	// Only a failed full search is retried in basic mode; when fallback was requested
		    	// from the start there is no second attempt.
		    	if (!useFallback && !result.call.isSuccessful()) {
		    		// Fall back to basic search
		    		result = SpWebServiceUtil.search(account, query, sharePointVersion, webUrl, viewName, startRow, rowLimit, true);
		    		if (result.call.isSuccessful()) {
		    			// Set basic search mode for this site
		    			SiteDatabase.getInstance().setUseBasicSearch(true, account.id);
		    		}
		    	}
			} else {
				result = SpWebServiceUtil.searchPostQuery(account, query, webUrl, viewName, startRow, rowLimit);
			}
			status = result.call.isSuccessful() ? 1 : 2;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including one from a search call, marks failure and leaves result at
			// its last assigned value.
			status = 2;
		}
	}

}
