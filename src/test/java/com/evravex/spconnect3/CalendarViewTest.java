/*
 * Robolectric tests for the calendar pieces: the dialog that lists one day's events and reports
 * the tapped one to its target fragment, the cutting of an event into per-day slots clipped to a
 * date range, the order of slots within a day, and the first day and row count of a month grid.
 * Each test builds its events with the event helper and checks the results through the dialog's
 * fields, the slot objects and the returned range directly.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CalendarViewTest {

    /** Stands where the calendar screen stands: the target that hears which event was chosen. */
    public static class DayHost extends Fragment implements EventListDialogFragment.EventSelectListener {
        /**
         * Set only by onEventSelected and null until then, so a non-null value shows the dialog's
         * choice reached this target fragment.
         */
        CalendarSlot chosen;

        @Override
        public void onEventSelected(CalendarSlot event) {
            chosen = event;
        }
    }

    /**
     * Builds an item whose id and title are both the given title and whose location is always
     * "Room 1", which the dialog test reads back from the timed row.
     */
    private static ListItem event(String title, LocalDateTime start, LocalDateTime end, boolean allDay) {
        ListItem item = new ListItem();
        item.itemId = title;
        item.title = title;
        item.location = "Room 1";
        item.startDateTime = start;
        item.endDateTime = end;
        item.allDayEvent = allDay;
        return item;
    }

    @Test
    public void dayDialogListsTheDaysEventsAndHandsBackTheTappedOne() {
        // Each event is split over the single day from midnight to the next midnight, so each
        // yields one slot; the holiday slot is added first, and the assertions expect it in row 0.
        LocalDateTime day = new LocalDateTime(2025, 1, 15, 0, 0);
        ArrayList<CalendarSlot> events = new ArrayList<CalendarSlot>();
        events.addAll(CalendarSlot.splitByDay(event("Holiday", day, day.withTime(23, 59, 0, 0), true), day, day.plusDays(1)));
        events.addAll(CalendarSlot.splitByDay(event("Kick-off", day.withTime(9, 0, 0, 0), day.withTime(10, 30, 0, 0), false), day, day.plusDays(1)));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DayHost host = new DayHost();
        // commitNow attaches the host at once, before the dialog names it as target and is shown
        // through the same fragment manager.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        EventListDialogFragment dialog = EventListDialogFragment.newInstance("Wednesday, January 15, 2025", events, null);
        // Request code 24 matches the tag the dialog is shown under, which the last assertion
        // looks up to prove the dialog was dismissed.
        dialog.setTargetFragment(host, 24);
        dialog.show(activity.getSupportFragmentManager(), "24");
        // Idling the main looper runs the pending show transaction, so the dialog's list view and
        // adapter exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, dialog.listView.getAdapter().getCount());
        View allDayRow = dialog.adapter.getView(0, null, dialog.listView);
        assertEquals("Holiday", ((TextView) allDayRow.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(activity.getString(R.string.all_day), ((TextView) allDayRow.findViewById(R.id.txtEventTime)).getText().toString());
        View timedRow = dialog.adapter.getView(1, null, dialog.listView);
        assertEquals("Kick-off", ((TextView) timedRow.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Room 1", ((TextView) timedRow.findViewById(R.id.txtEventLocation)).getText().toString());

        // Clicking position 1 must hand back the very slot object passed in (assertSame, not
        // equality) and remove the dialog from the manager.
        dialog.listView.performItemClick(timedRow, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(events.get(1), host.chosen);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("24"));
    }

    @Test
    public void anEventIsCutIntoOneSlotPerDayWithinTheRange() {
        LocalDateTime monday = new LocalDateTime(2025, 1, 6, 0, 0);
        // 22:00 Monday to midnight Wednesday: the end at 00:00 makes no slot on Wednesday
        ListItem late = event("Late", monday.withTime(22, 0, 0, 0), monday.plusDays(2), false);
        // The range from one week before to four weeks after covers both days, so nothing is
        // clipped: the first slot runs 22:00 to the next midnight and is not all day, the second
        // fills Tuesday.
        List<CalendarSlot> slots = CalendarSlot.splitByDay(late, monday.minusWeeks(1), monday.plusWeeks(4));
        assertEquals(2, slots.size());
        assertEquals(monday.withTime(22, 0, 0, 0), slots.get(0).start);
        assertEquals(monday.plusDays(1), slots.get(0).end);
        assertFalse(slots.get(0).isAllDay());
        assertEquals(monday.plusDays(1), slots.get(1).start);
        assertTrue("a middle day is filled whole", slots.get(1).isAllDay());

        // clipped to the range; a series master running for decades is not walked day by day
        ListItem series = event("Series", monday.withTime(9, 0, 0, 0), monday.plusYears(70), false);
        // With a range of Thursday to Saturday (monday + 3 to monday + 5), only Thursday and
        // Friday get slots, and the first starts at Thursday midnight, not at the event's 09:00.
        slots = CalendarSlot.splitByDay(series, monday.plusDays(3), monday.plusDays(5));
        assertEquals(2, slots.size());
        assertEquals(monday.plusDays(3), slots.get(0).start);
        // an event of no length keeps one slot on its day; one outside the range has none
        assertEquals(1, CalendarSlot.splitByDay(event("Zero", monday, monday, false), monday, monday.plusDays(1)).size());
        // Late ends at Wednesday midnight, before the range that starts the following Monday, so
        // it yields no slot.
        assertEquals(0, CalendarSlot.splitByDay(late, monday.plusDays(7), monday.plusDays(14)).size());

        // all-day slots first, then by start
        List<CalendarSlot> day = new ArrayList<CalendarSlot>();
        // Added out of order (timed late, timed early, then all-day), so the sort itself must move
        // the all-day slot to the front.
        day.add(new CalendarSlot(late, monday.withTime(22, 0, 0, 0), monday.plusDays(1)));
        day.add(new CalendarSlot(event("Early", monday.withTime(8, 0, 0, 0), monday.withTime(9, 0, 0, 0), false), monday.withTime(8, 0, 0, 0), monday.withTime(9, 0, 0, 0)));
        day.add(new CalendarSlot(event("Holiday", monday, monday.withTime(23, 59, 0, 0), true), monday, monday.withTime(23, 59, 0, 0)));
        Collections.sort(day, new CalendarSlot.StartTimeComparator());
        assertEquals("Holiday", day.get(0).item.title);
        assertEquals("Early", day.get(1).item.title);
        assertEquals("Late", day.get(2).item.title);
    }

    @Test
    public void aMonthWhoseLastDaysFallInASixthWeekGetsSixRows() {
        // March 2025 starts on a Saturday: from Sunday 23 February, the 30th and 31st are in the sixth row
        DateCount march = CalendarFragment.buildMonthRange(DateTimeConstants.SUNDAY, new LocalDateTime(2025, 3, 15, 0, 0));
        // From a Sunday week start the grid begins on 23 February, and six rows of seven days run
        // to 5 April, covering the 30th and 31st of March.
        assertEquals(new LocalDateTime(2025, 2, 23, 0, 0), march.date);
        assertEquals(6, march.count);
        // February 2026, also from a Sunday start, expects five rows, so six is not a fixed grid
        // size.
        assertEquals(5, CalendarFragment.buildMonthRange(DateTimeConstants.SUNDAY, new LocalDateTime(2026, 2, 1, 0, 0)).count);
    }
}
