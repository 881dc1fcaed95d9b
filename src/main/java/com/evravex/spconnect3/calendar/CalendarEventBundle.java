/*
 * Mutable holder for one batch of server calendar events, together with the sync tokens and item
 * ids fetched with them.
 */
package com.evravex.spconnect3.calendar;

import java.util.ArrayList;
import java.util.List;

public class CalendarEventBundle {
    public String syncToken = "";
    public String nextSyncToken = "";
    public List<Long> itemIds = new ArrayList<>();
    public List<ServerCalendarEvent> events =  new ArrayList<>();
}
