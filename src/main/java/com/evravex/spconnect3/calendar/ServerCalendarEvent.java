/*
 * Plain data record for one calendar event as received from the server. Times, including the
 * modified time, are kept as strings. Recurrence is carried both as raw recurrenceData and as an
 * optional parsed ServerRecurrenceRule. Every field is public and mutable; the constructor only
 * assigns them, and toString renders all of them for logging.
 */
package com.evravex.spconnect3.calendar;

public class ServerCalendarEvent
{
    public String eventId;
    public String title;
    public String location;
    public String description;
    public String startTime;
    public String endTime;
    public int durationSeconds;
    public int eventType;
    public String recurrenceData;
    public boolean allDay;
    public String masterSeriesItemId;
    public String recurrenceId;
    public ServerRecurrenceRule recurrenceRule;
    public String modifiedTime;
    public String uid;
    public String category;

    /**
     * Takes sixteen arguments in field order. Several neighbouring ones are plain strings, so
     * swapping two of them still compiles and silently stores values in the wrong fields.
     */
    public ServerCalendarEvent(String eventId, String title, String location, String description,
                          String startTime, String endTime, int durationSeconds, int eventType,
                          String recurrenceData, boolean allDay, String masterSeriesItemId, String recurrenceId,
                          ServerRecurrenceRule recurrenceRule, String modifiedTime, String uid, String category)
    {
        this.eventId = eventId;
        this.title = title;
        this.location = location;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.durationSeconds = durationSeconds;
        this.eventType = eventType;
        this.recurrenceData = recurrenceData;
        this.allDay = allDay;
        this.masterSeriesItemId = masterSeriesItemId;
        this.recurrenceId = recurrenceId;
        this.recurrenceRule = recurrenceRule;
        this.modifiedTime = modifiedTime;
        this.uid = uid;
        this.category = category;
    }

    @Override
    public String toString()
    {
        // A null recurrenceRule prints as an empty string, while other null strings print as
        // "null" through the format call. Each value follows a fixed label, e.g. "_Title =
        // Standup".
        return String.format("(_EventId = %s, _Title = %s, _Location = %s, _Description = %s, _StartTime = %s, " +
                "_EndTime = %s, _DurationSeconds = %d, _EventType = %d, _RecurrenceData  = %s, _AllDay = %b, " +
                "_MasterSeriesItemID = %s, _RecurrenceID = %s,  _RecurrenceRule = %s, _ModifiedTime = %s, " +
                "UID = %s, Category = %s)",
                this.eventId, this.title, this.location, this.description, this.startTime,
                this.endTime, this.durationSeconds, this.eventType, this.recurrenceData,
                this.allDay, this.masterSeriesItemId, this.recurrenceId, this.recurrenceRule == null ? "" : this.recurrenceRule.toString(),
                this.modifiedTime, this.uid, this.category);
    }
}
