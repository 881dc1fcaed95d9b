/*
 * Loads calendar items for the month after the last month shown in the agenda.
 */
package com.evravex.spconnect3;

import android.view.View;

import org.joda.time.LocalDateTime;

class NextMonthClickListener implements View.OnClickListener {
    final CalendarFragment host;

    NextMonthClickListener(CalendarFragment owner) {
        host = owner;
    }

    @Override
    public void onClick(View arg0) {
        LocalDateTime date;
        // Month 12 of year Y rolls over to month 1 of Y+1; any other month is increased by one.
        // Both branches start at day 1, 00:00.
        if (host.lastAgendaMonth.getMonthOfYear() == 12) {
			date = new LocalDateTime(host.lastAgendaMonth.getYear() + 1, 1, 1, 0, 0);
		} else {
			date = new LocalDateTime(host.lastAgendaMonth.getYear(), host.lastAgendaMonth.getMonthOfYear() + 1, 1, 0, 0);
		}

        // The task is kept on the host, replacing any earlier one, so the fragment holds a handle
        // to the load it started last.
        host.loadTask = new SyncTask(9, host, new DownloadListItemsRunnable(host.spList, null,
                date, 0, "", host.contentTypes, host.selectedList, false, false, null));
        host.loadTask.execute();
    }
}
