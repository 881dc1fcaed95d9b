/*
 * Plain data holder for one calendar event, pairing the client-side id, flags and text with the
 * matching server id, server timestamp and UID. The constructor copies each argument straight into
 * a public field. RecurrenceRule reads rRule, startTime and lastTimeMillis from it when it builds
 * recurrence XML. toString renders the millisecond fields as readable dates for logging.
 */
package com.evravex.spconnect3.calendar;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalendarEvent {
	public int clientEventId;
	public int serverEventId;
	public String originalId;
	public String originalSyncId;
	/**
	 * Epoch milliseconds, printed in UTC by toString just like startTime.
	 */
	public long originalInstanceTime;
	public String serverLastModifiedTime;
	public String title;
	public String description;
	public String eventLocation;
	public boolean allDay;
	/**
	 * Epoch milliseconds; RecurrenceRule takes the day and month from this in the default time
	 * zone, while toString shows it in UTC.
	 */
	public long startTime;
	public long endTime;
	public String duration;
	/**
	 * Semicolon-separated KEY=VALUE text such as "FREQ=WEEKLY;BYDAY=MO,WE", which RecurrenceRule
	 * splits into its rules map.
	 */
	public String rRule;
	/**
	 * When positive, RecurrenceRule uses this as the latest allowed windowEnd, overriding a later
	 * UNTIL.
	 */
	public long lastTimeMillis;
	public String serverUid;
	public int eventStatus;
	public boolean dirty;
	public boolean deleted;

	/**
	 * The parameter order differs from the field order, so callers must match arguments by
	 * position with care; each value is stored as given, with no checks.
	 */
	public CalendarEvent(int clientEventId, String title, String description,
			long startTime, long endTime, long lastTimeMillis,
			String eventLocation, boolean allDay, String rRule,
			String duration, boolean deleted, boolean dirty,
			int serverEventId, String serverLastModifiedTime, String originalId,
			String originalSyncId, long originalInstanceTime, String serverUid, int eventStatus) {
		this.clientEventId = clientEventId;
		this.title = title;
		this.description = description;
		this.startTime = startTime;
		this.endTime = endTime;
		this.lastTimeMillis = lastTimeMillis;
		this.eventLocation = eventLocation;
		this.allDay = allDay;
		this.rRule = rRule;
		this.duration = duration;
		this.deleted = deleted;
		this.dirty = dirty;
		this.serverEventId = serverEventId;
		this.serverLastModifiedTime = serverLastModifiedTime;
		this.originalId = originalId;
		this.originalSyncId = originalSyncId;
		this.originalInstanceTime = originalInstanceTime;
		this.serverUid = serverUid;
		this.eventStatus = eventStatus;
	}
	
	@Override
	public String toString() {
		// Pinning each value to UTC makes the printed time the same on every device, whatever its
		// default zone; shortDateTime still follows the locale.
		LocalDateTime st = new LocalDateTime(this.startTime, DateTimeZone.UTC);
		LocalDateTime et = new LocalDateTime(this.endTime, DateTimeZone.UTC);
		LocalDateTime lastt = new LocalDateTime(this.lastTimeMillis, DateTimeZone.UTC);
		LocalDateTime ost = new LocalDateTime(this.originalInstanceTime, DateTimeZone.UTC);
		DateTimeFormatter fmt = DateTimeFormat.shortDateTime();
		
		return String.format("(_ClientEventId = %d, _Title = %s, _Description = %s,"
				+ "startTime = %s, endTime = %s, lastTimeMillis = %s, _EventLocation = %s, _AllDay = %b, _RRule = %s, _Duration = %s "
				+ "_Deleted = %b, _Dirty = %b, _ServerEventId = %d, _ServerLastModifiedTime = %s, _OriginalId =  %s, "
				+ "_OriginalSyncId = %s, _OriginalInstanceTime = %s,  _ServerUID = %s, _EventStatus = %d )" , 
				clientEventId, title, description, st.toString(fmt), et.toString(fmt) , lastt.toString(fmt), eventLocation, allDay, rRule, duration
				, deleted, dirty, serverEventId, serverLastModifiedTime, originalId, originalSyncId, ost.toString(fmt), serverUid, eventStatus);
	}
	

}
