/*
 * Dialog button handler that only closes its dialog, whichever button was pressed.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final TreeFragment owner;

    DismissClickListener(TreeFragment ff)
    {
        this.owner = ff;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

}
