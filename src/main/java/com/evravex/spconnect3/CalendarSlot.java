package com.evravex.spconnect3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * The part of one event that lies on a single calendar day: from the later of the event start and
 * the day's midnight to the earlier of the event end and the next midnight.
 */
public class CalendarSlot implements Parcelable {

    public ListItem item;
    public LocalDateTime start;
    public LocalDateTime end;

    public CalendarSlot(ListItem item, LocalDateTime start, LocalDateTime end) {
        this.item = item;
        this.start = start;
        this.end = end;
    }

    /**
     * True for an all-day event, and for a slot that fills its whole day (a middle day of a
     * multi-day event).
     */
    public boolean isAllDay() {
        if (item.allDayEvent) {
            return true;
        }
        // For example, 00:00 to the next 00:00 fills the day; 00:00 to 23:59 does not.
        LocalDateTime midnight = start.withTime(0, 0, 0, 0);
        return start.isEqual(midnight) && !end.isBefore(midnight.plusDays(1));
    }

    /**
     * One slot per day the event covers within [rangeStart, rangeEnd). An event ending exactly at
     * 00:00 makes no slot on that day; an event of no length keeps one slot on its start day.
     */
    public static List<CalendarSlot> splitByDay(ListItem event, LocalDateTime rangeStart, LocalDateTime rangeEnd) {
        List<CalendarSlot> slots = new ArrayList<CalendarSlot>();
        LocalDateTime eventStart = event.getStartDateTime();
        LocalDateTime eventEnd = event.getEndDateTime();

        // Days are counted from midnight of the start day. This fixes the first day for the
        // zero-length rule below.
        LocalDateTime firstDay = eventStart.withTime(0, 0, 0, 0);
        LocalDateTime day = firstDay;
        // Days before the range are skipped rather than walked.
        if (day.isBefore(rangeStart.withTime(0, 0, 0, 0))) {
            day = rangeStart.withTime(0, 0, 0, 0);
        }

        // Example: an event from Mon 22:00 to Wed 00:00 gives Mon 22:00–Tue 00:00 and Tue
        // 00:00–Wed 00:00. Wed is not before the end, so the loop stops there. The isEqual test
        // keeps one slot for an event of no length.
        while ((day.isBefore(eventEnd) || day.isEqual(firstDay)) && day.isBefore(rangeEnd)) {
            LocalDateTime nextDay = day.plusDays(1);
            if (nextDay.isAfter(rangeStart)) {
                LocalDateTime slotStart = eventStart.isAfter(day) ? eventStart : day;
                LocalDateTime slotEnd = eventEnd.isBefore(nextDay) ? eventEnd : nextDay;
                slots.add(new CalendarSlot(event, slotStart, slotEnd));
            }
            day = nextDay;
        }
        return slots;
    }

    /**
     * Orders slots by start, all-day slots first.
     */
    public static class StartTimeComparator implements Comparator<CalendarSlot> {

        public int compare(CalendarSlot slot1, CalendarSlot slot2) {
            boolean allDay1 = slot1.isAllDay();
            boolean allDay2 = slot2.isAllDay();
            if (allDay1 != allDay2) {
                return allDay1 ? -1 : 1;
            }
            // Slots of the same kind with equal starts compare as 0.
            return slot1.start.compareTo(slot2.start);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads these back in this order, so both must change together.
        out.writeParcelable(item, flags);
        out.writeSerializable(start);
        out.writeSerializable(end);
    }

    CalendarSlot(Parcel in) {
        // ListItem's class loader is passed so the item can be created from the parcel.
        item = in.readParcelable(ListItem.class.getClassLoader());
        start = (LocalDateTime) in.readSerializable();
        end = (LocalDateTime) in.readSerializable();
    }

    public static final Parcelable.Creator<CalendarSlot> CREATOR = new Parcelable.Creator<CalendarSlot>() {

        @Override
        public CalendarSlot createFromParcel(Parcel in) {
            return new CalendarSlot(in);
        }

        @Override
        public CalendarSlot[] newArray(int size) {
            return new CalendarSlot[size];
        }
    };
}
