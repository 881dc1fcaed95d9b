/*
 * Reports the folder the picker is currently showing, along with the stored args and request code,
 * to the listener if one is set. The dialog is dismissed either way.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

class DialogButtonClickListener implements View.OnClickListener {
	final FolderPickerDialogFragment fragment;
	final Bundle args;
	
	DialogButtonClickListener(FolderPickerDialogFragment fragment, Bundle args) {
		this.fragment = fragment;
		this.args = args;
	}

	@Override
	public void onClick(View v) {
        if (this.fragment.folderListener != null) {
            this.fragment.folderListener.onFileSelected(this.fragment.currentFolder, this.args, this.fragment.requestCode);
        }
        this.fragment.dismiss();
	}
}
