/*
 * Describes one change to a calendar event: its client and server ids, calendar, update type code,
 * UID and string properties; toString leaves out the properties.
 */
package com.evravex.spconnect3.calendar;

import java.util.HashMap;

public class EventUpdate {
	
	public int clientEventId;
	public String serverEventItemId;
	public int calendarId;
	public int updateType;
	public HashMap<String, String> properties;
	public String uid;
	
	@Override
	public String toString() {
		return String.format("Calendar Id = %d, UpdateType = %d, ServerEventIteemId = %s, clientEventId = %d, UID = %s", calendarId, updateType, serverEventItemId, clientEventId, uid );
	}

}
