package com.evravex.spconnect3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.joda.time.Interval;
import org.joda.time.LocalDateTime;

/**
 * In-memory calendar cache. eventsByDay marks loaded months, eventsByDate groups per-day slots by
 * item id in date order, and eventsById holds every accepted event.
 */
public class EventCache {

	public HashMap<LocalDateTime, Object> eventsByDay;
	public TreeMap<LocalDateTime, HashMap<String, CalendarSlot>> eventsByDate;
	public HashMap<String, ListItem> eventsById;
	public int horizon;
	
	public EventCache(int horizon) {
		this.horizon = horizon;
		this.initMaps();
	}

	public void addEvents(LocalDateTime monthStartDate, List<ListItem> newEvents) {
		// clear out any existing events in this range
		this.removeMonth(monthStartDate);
		
		// The month is marked loaded even when newEvents is empty, so hasDay reports it as
		// fetched.
		this.eventsByDay.put(FileUtils.monthStart(monthStartDate), new Object());
		DateCount range = CalendarFragment.buildMonthRange(this.horizon, monthStartDate);
		LocalDateTime rangeStart = range.date;
		// The range covers whole weeks from the start date returned by buildMonthRange, so slots
		// may fall on days outside the month itself.
		LocalDateTime rangeEnd = rangeStart.plusWeeks(range.count);
		for (ListItem event : newEvents) {
			// Filter by correct dates
			if (event.getStartDateTime() == null || event.getEndDateTime() == null || event.getStartDateTime().isAfter(event.getEndDateTime()))
				continue;
			
			// Events with a missing end, or ending before they start, never reach the cache. A
			// repeated itemId replaces the earlier event.
			this.eventsById.put(event.itemId, event);
			
			// Split all multi-day events that overlap the month being added into separate events for each day
			List<CalendarSlot> slots = CalendarSlot.splitByDay(event, rangeStart, rangeEnd);
			if (slots == null)
				continue;
			
			// Need to split the event up into eventsByDate, a sorted list by dates
			for (CalendarSlot slot : slots) {
				// Slots are keyed by midnight of their start day so that lookups by day match
				// regardless of time of day.
				LocalDateTime dayOfSlot = new LocalDateTime(slot.start.getYear(), slot.start.getMonthOfYear(), slot.start.getDayOfMonth(), 0, 0);
				
				HashMap<String, CalendarSlot> eventsInDay = eventsByDate.get(dayOfSlot);
				if (eventsInDay == null) {
					eventsInDay = new HashMap<String, CalendarSlot>();
					eventsByDate.put(dayOfSlot, eventsInDay);
				}
				// Within one day each event keeps a single slot; a later slot with the same itemId
				// overwrites it.
				eventsInDay.put(event.itemId, slot);
			}
			
		}
	}

	public HashMap<String, CalendarSlot> getEventsForDay(LocalDateTime day) {
		return this.eventsByDate.get(day);
	}
	
	/**
	 * Returns a live view over keys from the first day of the date's month up to, but not
	 * including, the first day of the next month.
	 */
	public SortedMap<LocalDateTime, HashMap<String, CalendarSlot>> getEventsInDay(LocalDateTime date) {
		LocalDateTime dayFrom = FileUtils.monthStart(date);
		LocalDateTime dayTo = FileUtils.monthEnd(date);
		return this.eventsByDate.subMap(dayFrom, dayTo);
	}

	public boolean hasDay(LocalDateTime date) {
		return this.eventsByDay.containsKey(FileUtils.monthStart(date));
	}
	
	private void initMaps() {
		this.eventsByDay = new HashMap<LocalDateTime, Object>();
		this.eventsByDate = new TreeMap<LocalDateTime, HashMap<String, CalendarSlot>>();
		this.eventsById = new HashMap<String, ListItem>();
	}
	
	public void clear() {
		this.initMaps();
	}

	/** Remove in-memory content for the specified month */
	public void removeMonth(LocalDateTime monthDate) {
		// Remove any eventsByDate where month and year match
		this.eventsByDay.remove(monthDate);
		
		// Clears every day in the calendar month of monthDate, including days added by a
		// neighbouring month's week range. eventsById is left untouched.
		for (Iterator<Entry<LocalDateTime, HashMap<String, CalendarSlot>>> iterator = eventsByDate.entrySet().iterator(); iterator.hasNext(); ) {
			Entry<LocalDateTime, HashMap<String, CalendarSlot>> entry = iterator.next();
			LocalDateTime eventDate = entry.getKey();
		    
			if (eventDate.getMonthOfYear() == monthDate.getMonthOfYear() && eventDate.getYear() == monthDate.getYear())
				iterator.remove();
		}
	}

	public List<ListItem> getEventsBetween(LocalDateTime start, LocalDateTime end) {
		List<ListItem> eventsInInterval = new ArrayList<ListItem>();
		// Throws if end is before start, because Interval rejects a negative range.
		Interval checkInterval = new Interval(start.toDateTime(), end.toDateTime());
		
		for (Entry<String, ListItem> entry : eventsById.entrySet()) {
			ListItem event = (ListItem) entry.getValue();
			
			try {
				Interval eventInterval = new Interval(event.getStartDateTime().toDateTime(), event.getEndDateTime().toDateTime());
				if (eventInterval.overlaps(checkInterval))
					eventsInInterval.add(event);
			} catch(Exception ex) { }
		}
		return eventsInInterval;
	}
	
}
