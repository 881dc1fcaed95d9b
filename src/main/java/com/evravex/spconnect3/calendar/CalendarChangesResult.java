/*
 * Result holder whose changes field starts as a new CalendarEventBundle rather than null.
 */
package com.evravex.spconnect3.calendar;

import com.evravex.spconnect3.SettingsHolder;

public class CalendarChangesResult extends SettingsHolder {

	public CalendarEventBundle changes = new CalendarEventBundle();

}
