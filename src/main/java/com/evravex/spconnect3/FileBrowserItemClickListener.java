package com.evravex.spconnect3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * In pick mode, a directory click opens it and a file click returns that file. Outside pick mode,
 * every click is treated as navigation.
 */
class FileBrowserItemClickListener implements AdapterView.OnItemClickListener {
	final FileBrowser owner;

	FileBrowserItemClickListener(
			FileBrowser fileBrowser) {
		owner = fileBrowser;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {


	    if (owner.pickMode)
	    {

        	FileBrowser.FileEntry data = owner.adapter.getItem(position);
        	if (data.isDirectory())
        	{
        		owner.currentFile = data;
        		owner.loadFiles();
        	}
        	else
        	{
                // select the file

        		if (!owner.downloadDir.equalsIgnoreCase(owner.currentFile.getAbsolutePath()))
        		{
        			// save the document download location
            		SharedPreferences.Editor editor = owner.prefs.edit();

            		editor.putString("DOWNLOAD_DOC_DIR", owner.currentFile.getAbsolutePath());
            		editor.commit();
        		}

        		// This assumes a "params" bundle exists and the callback is set; either being null
        		// throws.
        		Bundle extra = owner.getArguments().getBundle("params");

        		// The file is added to the caller's bundle, which then goes back through
        		// onConfirmed, where the hosts take their dialogs' choices.
        		extra.putSerializable("file", data);

        		owner.callback.onConfirmed(extra, owner.requestCode);

        		owner.dismiss();
        	}

	    }
	    else
	    {
	    	// CONTINUE BROWSING
    		owner.currentFile = owner.adapter.getItem(position);

			owner.loadFiles();
	    }

	}
}
