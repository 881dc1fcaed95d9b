/*
 * Dialog click listener tied to a ViewSelectionDialog; its onClick takes no action for any button
 * or position.
 */
package com.evravex.spconnect3;

import android.content.DialogInterface;

class DialogButtonListener implements DialogInterface.OnClickListener {
    final ViewSelectionDialog dialog;

    public void onClick(DialogInterface dialoginterface, int i)
    {
    }

    DialogButtonListener(ViewSelectionDialog viewselectiondialog)
    {
        dialog = viewselectiondialog;
    }
}
