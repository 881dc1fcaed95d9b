/*
 * Dialog click handler with an empty body; pressing its button runs no code in the fragment it
 * holds.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener
{
    final SyncedCalendarsFragment owner;

    EmptyDialogClickListener(SyncedCalendarsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no op
    }
}
