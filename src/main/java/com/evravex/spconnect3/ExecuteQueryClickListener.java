package com.evravex.spconnect3;

import android.view.View;

import java.util.ArrayList;

/**
 * Loads the next page of the current query, with pageSize rows as the limit.
 */
class ExecuteQueryClickListener implements View.OnClickListener
{
	
	final DocumentFragment viewForm;
	
	ExecuteQueryClickListener(DocumentFragment viewForm) 
	{
		this.viewForm = viewForm;
	}
	
	@Override
	public void onClick(View v) 
	{
		int rowLimit = MyApp.pageSize;
		String strQuery = this.viewForm.listItems.title;
		
		DownloadListItemsRunnable dlir = new DownloadListItemsRunnable(this.viewForm.spList, this.viewForm.folderUrl, null, rowLimit, 
				strQuery, this.viewForm.contentTypes, this.viewForm.currentView, false, (this.viewForm.mode == 1), null);
		//Task 9: download the list items
		this.viewForm.currentTask = new SyncTask(9, this.viewForm, dlir);
		this.viewForm.currentTask.execute();
	}
	
}
