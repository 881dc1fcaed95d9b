package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.View;

/**
 * Reports confirmation with the "params" bundle, if a callback exists. It always dismisses the
 * dialog afterwards.
 */
class FileBrowserCancelClickListener implements View.OnClickListener {
    final FileBrowser owner;

    FileBrowserCancelClickListener(FileBrowser fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View v) {

        if (owner.callback != null)
        {
            // The caller's params come back as given, with no "file" key; the dialog closes either
            // way.
            Bundle extra = owner.getArguments().getBundle("params");
            owner.callback.onDeclined(extra, owner.requestCode);
        }

        owner.dismiss();
    }
}
