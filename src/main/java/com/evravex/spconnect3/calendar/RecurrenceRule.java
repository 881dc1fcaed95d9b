/*
 * Turns an RRULE-style string from a CalendarEvent into a recurrence XML string. The constructor
 * splits the rule into a key-value map, and toXml then builds a daily, weekly, monthly or yearly
 * repeat element, followed by an end condition taken from UNTIL, COUNT or neither. When a monthly
 * rule uses a form it does not accept, toXml returns null instead of XML.
 */
package com.evravex.spconnect3.calendar;

import com.evravex.spconnect3.AppLog;
import com.evravex.spconnect3.FileUtils;

import java.util.Date;
import java.util.HashMap;

import org.joda.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

public class RecurrenceRule {

	private CalendarEvent event;
	public HashMap<String,String> rules;
	public static String[] WEEKDAY_CODES = new String[] {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
	
	public RecurrenceRule(CalendarEvent event) {
		this.event = event;
		rules = new HashMap<String,String>();
		// Split the string.
		String[] parameters = StringUtils.split(event.rRule, ';');
		if (parameters != null) {
			for(String param : parameters) {
				if (param != null) {
					String[] parts = StringUtils.split(param, '=');
					// Each parameter must contain '=', or reading parts[1] throws.
					String key = parts[0];
					String value = parts[1];
					rules.put(key, value);
				}
			}
		}		
	}
	
	/**
	 * Turn this recurrence rule into a recurrence xml.
	 */
	public String toXml() {
		StringBuffer sb = new StringBuffer();		

		sb.append("<recurrence><rule>");
		// A WKST key with an empty value falls back to SU.
		if (rules.get("WKST") != null) {
			String firstDateOfWeek = WEEKDAY_CODES[6];
			if (! StringUtils.isEmpty(rules.get("WKST"))) {
				firstDateOfWeek = StringUtils.upperCase(rules.get("WKST"));
			}
			sb.append(String.format("<firstDayOfWeek>%s</firstDayOfWeek>", firstDateOfWeek));
		}
		sb.append("<repeat>");

		// FREQ must be present or this line throws; a value outside the four handled here leaves
		// the repeat element empty.
		if (rules.get("FREQ").equalsIgnoreCase("DAILY")) {
			sb.append("<daily ");
			if (rules.get("INTERVAL") != null) {
				sb.append(String.format("dayFrequency='%s' ", rules.get("INTERVAL")));				
			}
			else {
				sb.append("dayFrequency='1' ");				
			}
			sb.append("/>");
		}
		else if (rules.get("FREQ").equalsIgnoreCase("WEEKLY")) {
			sb.append("<weekly ");
			if (rules.get("BYDAY") != null) {
				// For example BYDAY=MO,WE adds mo='TRUE' we='TRUE'.
				String[] days = StringUtils.split(rules.get("BYDAY"), ",");
				if (days != null) {
					for (int i = 0; i < days.length; i++) {
						sb.append(String.format("%s='TRUE' ", StringUtils.lowerCase(days[i])));
					}
				}
			}
			if (rules.get("INTERVAL") != null) {
				sb.append(String.format("weekFrequency='%s' ", rules.get("INTERVAL")));
			}
			else {
				sb.append("weekFrequency='1' ");
			}

			sb.append("/>");
		}
		else if (rules.get("FREQ").equalsIgnoreCase("MONTHLY")) {
			if (rules.get("BYMONTHDAY") != null) {
				sb.append("<monthly ");
				String s = rules.get("BYMONTHDAY");
				// A value that is not a number throws NumberFormatException here, since this parse
				// is not inside the try below.
				int day = Integer.parseInt(s);
				if (day < 1 || day > 31) {
					if (day < 1) {
						AppLog.error(200, "Error: BYMONTHDAY. No support for negative days = " + s);
					}
					else if (day > 31) {
						AppLog.error(200, "Error: BYMONTHDAY. Invalid day = " + s);						
					}
					
					return null;
				}
				
				sb.append(String.format(" day='%d' ", day));
			}
			else if (rules.get("BYDAY") != null) { // BYDAY=1FR
				sb.append("<monthlyByDay ");
				// Splitting by character type turns "2TU" into {"2","TU"} and "-1FR" into
				// {"-","1","FR"}, so the minus sign is joined back onto the number.
				String[] s = StringUtils.splitByCharacterType(rules.get("BYDAY"));
				if (s.length == 3 && s[0].equals("-")) {
					s = new String[] {s[0] + s[1], s[2]};
				}
				if (s.length != 2) {
					return null;
				}

				// Indexed by week number 1 to 4, with slot 0 used for -1; for example 3WE gives
				// weekdayOfMonth='third' and we='TRUE'.
				String[] monthWeeks = new String[] {"last", "first", "second", "third", "fourth"};
				int weekOfMonth;
				try {
					weekOfMonth = Integer.parseInt(s[0]);
					if (weekOfMonth < 1 || weekOfMonth > 4) {
						if (weekOfMonth != -1) {
							return null;
						}
					}
					String strOrdinal = weekOfMonth == -1 ? monthWeeks[0] : monthWeeks[weekOfMonth];

					sb.append(String.format("weekdayOfMonth='%s' ", strOrdinal));

					String item = s[1];
					boolean found = false;
					
					// The day code is matched without regard to case and written out in lower
					// case.
					if (item.equalsIgnoreCase("SU")) {
						found = true;
					}
					else if (item.equalsIgnoreCase("MO")) {
						found = true;					
					}
					else if (item.equalsIgnoreCase("TU")) {
						found = true;					
					}
					else if (item.equalsIgnoreCase("WE")) {
						found = true;					
					}
					else if (item.equalsIgnoreCase("TH")) {
						found = true;					
					}
					else if (item.equalsIgnoreCase("FR")) {
						found = true;					
					}
					else if (item.equalsIgnoreCase("SA")) {
						found = true;					
					}
					if (!found) {
						return null;
					}
					sb.append(String.format("%s='TRUE' ", StringUtils.lowerCase(item)));
				} catch (NumberFormatException e1) {
					return null;
				}
			}
			else {
				sb.append("<monthly ");
				// With neither BYMONTHDAY nor BYDAY, the day of the month comes from the event
				// start, read in the device's default time zone.
				LocalDateTime localDT = new LocalDateTime(event.startTime);
				int day = localDT.getDayOfMonth();
				sb.append(String.format("day = '%d' ", day));
			}
			if (rules.get("INTERVAL") != null) {
				sb.append(String.format("monthFrequency='%s' ", rules.get("INTERVAL")));
			}
			else {
				sb.append("monthFrequency='1' ");
			}

			sb.append("/>");
		}
		else if (rules.get("FREQ").equalsIgnoreCase("YEARLY")) {
			sb.append("<yearly ");
			// Yearly rules always repeat on the start date's month and day; BYMONTH or similar
			// keys are not read.
			LocalDateTime localDT = new LocalDateTime(event.startTime);
			int month = localDT.getMonthOfYear();
			int day = localDT.getDayOfMonth();
			sb.append(String.format("month='%d' day='%d' ", month, day));
			if (rules.get("INTERVAL") != null) {
				sb.append(String.format("yearFrequency='%s' ", rules.get("INTERVAL")));
			}
			else {
				sb.append("yearFrequency='1' ");				
			}
			sb.append("/>");
		}

		sb.append("</repeat>");

		// Handle termination boundaries
		
		if (rules.get("UNTIL") != null) {
			try {
				// If UNTIL fails to parse, the stack trace is printed and no windowEnd is written.
				Date windowEul = FileUtils.parseDate(rules.get("UNTIL"));
				if (event.lastTimeMillis > 0) {
					Date windowLmt = new Date(event.lastTimeMillis);
					// The earlier of UNTIL and lastTimeMillis wins; UNTIL in December with
					// lastTimeMillis in June gives a June windowEnd.
					if (windowEul.after(windowLmt)) {
						windowEul = windowLmt;
					}
				}
				sb.append(String.format("<windowEnd>%s</windowEnd>", FileUtils.formatDate(windowEul)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (rules.get("COUNT") != null) {
			// COUNT is copied as given, with no check that it is a number.
			sb.append(String.format("<repeatInstances>%s</repeatInstances>", rules.get("COUNT")));
		}
		else { // If no specified terminator, assume it is forever.
			sb.append("<repeatForever>FALSE</repeatForever>");
		}
		
		sb.append("</rule></recurrence>");

		return sb.toString();
		

	}
	
}
