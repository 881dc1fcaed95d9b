/*
 * Loads calendar items for the month before the first month shown in the agenda.
 */
package com.evravex.spconnect3;

import android.view.View;

import org.joda.time.LocalDateTime;

class PreviousMonthClickListener implements View.OnClickListener {
    final CalendarFragment host;

    PreviousMonthClickListener(CalendarFragment owner) {
        host = owner;
    }

    @Override
    public void onClick(View arg0) {
        LocalDateTime date;
        // Month 1 of year Y goes back to month 12 of Y-1; any other month is reduced by one. Both
        // branches start at day 1, 00:00.
        if (host.firstAgendaMonth.getMonthOfYear() == 1) {
			date = new LocalDateTime(host.firstAgendaMonth.getYear() - 1, 12, 1, 0, 0);
		} else {
			date = new LocalDateTime(host.firstAgendaMonth.getYear(), host.firstAgendaMonth.getMonthOfYear() - 1, 1, 0, 0);
		}

        // Runs the same download as the next-month button with only the start date changed, and
        // replaces the host's current load task.
        host.loadTask = new SyncTask(9, host, new DownloadListItemsRunnable(host.spList, null,
                date, 0, "", host.contentTypes, host.selectedList, false, false, null));
        host.loadTask.execute();
    }
}
