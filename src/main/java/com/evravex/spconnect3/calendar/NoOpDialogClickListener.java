/*
 * Dialog click handler with an empty body; clicking its button does nothing in the fragment.
 */
package com.evravex.spconnect3.calendar;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener
{
    final SyncedCalendarsFragment owner;

    NoOpDialogClickListener(SyncedCalendarsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no op
    }
}
