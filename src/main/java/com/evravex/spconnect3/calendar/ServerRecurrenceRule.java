/*
 * Reads a recurrence rule from an XML document, works out the first occurrence on or after an
 * event start, and writes the rule as an RRULE-style string built from FREQ, INTERVAL, BYDAY,
 * BYSETPOS, BYMONTH, COUNT and UNTIL parts. parseXml has to run first: it sets frequency and fills
 * the matching nested rule. After that, nextDate and toRuleString use frequency to pick that rule.
 * The outer fields repeatInstances, repeatForever, windowEnd and firstDayOfWeek are read only by
 * the outer toRuleString and by the weekly rule's WKST part. For all-day events, dates are moved
 * onto UTC calendar days with Joda-Time, and some day-of-month helpers come from FileUtils.
 */
package com.evravex.spconnect3.calendar;

import com.evravex.spconnect3.FileUtils;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Holds one parsed rule. Only the rule field named by frequency is filled, and the other rule
 * fields stay null unless parseXml runs more than once on the same object.
 */
public class ServerRecurrenceRule {
    
    /**
     * Set by parseXml to daily, weekly, monthly, monthlyByDay, yearly or yearlyByDay, and null
     * before that. nextDate and toRuleString call equals on it, so both need it set.
     */
    public String frequency;
    public DailyRule daily;
    public WeeklyRule weekly;
    public MonthlyRule monthly;
    public MonthlyByDayRule monthlyByDay;
    public YearlyRule yearly;
    public YearlyByDayRule yearlyByDay;
    /**
     * A value above zero makes toRuleString write COUNT, and UNTIL is then skipped even if
     * windowEnd is set.
     */
    public int repeatInstances = 0;
    /**
     * When true, toRuleString writes no UNTIL part even if windowEnd holds text.
     */
    public boolean repeatForever = false;
    /**
     * Kept as raw element text. It is parsed with FileUtils.parseDate only when toRuleString
     * builds the UNTIL part.
     */
    public String windowEnd = null;
    /**
     * Written upper-cased as WKST by the weekly rule only. The default applies when the XML has no
     * firstDayOfWeek element.
     */
    public String firstDayOfWeek = "SU";
    
    /**
     * Monday-first, so index i names the same day as days[i] in every rule and as Joda's ISO day
     * number minus one.
     */
    public static String[] DAY_CODES = {
        "MO", "TU", "WE", "TH", "FR", "SA", "SU"
    };
    
    /**
     * A non-static inner class, so parseDaily, an instance method, can create it.
     */
    public class DailyRule
    {
        public int interval;
        public boolean weekdaysOnly;
        
        /**
         * Returns the start unchanged unless weekdaysOnly is set. In that case it returns the
         * first Monday to Friday date on or after the start, and the interval plays no part here.
         */
        public LocalDateTime nextDate(LocalDateTime startDate, boolean isAllDay)
        {
            LocalDateTime nextDate = startDate;
            
            if (weekdaysOnly)
            {
                // For all-day events the local start is read as an instant in the default zone,
                // and its UTC calendar date at midnight is used instead. The weekday test below
                // then sees the UTC day.
                if (isAllDay)
                {
                    // convert startDate from the local time zone to UTC midnight first
                    DateTime sd = startDate.toDateTime().withZone(DateTimeZone.UTC);
                    startDate = new LocalDateTime(sd.getYear(), sd.getMonthOfYear(), sd.getDayOfMonth(), 0, 0);
                }
                
                nextDate = startDate;
                // Joda numbers days Monday 1 to Sunday 7, so FRIDAY (5) or below means a weekday.
                // For example, a Saturday start (6) steps to Sunday and then Monday, two passes.
                // The count limit of 8 caps the loop.
                boolean isWeekday = nextDate.getDayOfWeek() <= DateTimeConstants.FRIDAY;
                int count = 0;
                while (!isWeekday && count < 8)
                {
                    nextDate = nextDate.plusDays(1);
                    isWeekday = nextDate.getDayOfWeek() <= DateTimeConstants.FRIDAY;
                    count = count + 1;
                }
            }
            
            return nextDate;
        }
        
        public String toString()
        {
          return String.format("(Daily: _DayFrequency = %s)", interval);
        }

        /**
         * parseDaily stores -1 when dayFrequency is missing, so INTERVAL is left out for any value
         * of zero or below. For example, interval 2 with weekdaysOnly gives
         * FREQ=DAILY;INTERVAL=2;BYDAY=MO,TU,WE,TH,FR.
         */
        public String toRuleString()
        {
            StringBuffer sb = new StringBuffer();
            
            sb.append("FREQ=DAILY");
            
            if (interval > 0)
            {
                sb.append(";INTERVAL=" + interval);
            }
            
            if (weekdaysOnly)
            {
                sb.append(";BYDAY=MO,TU,WE,TH,FR");
            }
            
            return sb.toString();
        }
    }
    
    /**
     * Non-static because toRuleString reads the outer firstDayOfWeek field.
     */
    public class WeeklyRule
    {
        public int interval;
        /**
         * parseWeekly fills slots 0 to 6 from the mo..su attributes. No code here reads or writes
         * slot 7.
         */
        public boolean[] days = new boolean[8];
        
        /**
         * Returns the first date, counting the start itself, whose day flag is set. A start that
         * falls on a flagged day comes back unchanged.
         */
        public LocalDateTime nextDate(LocalDateTime startDate, boolean isAllDay)
        {
            LocalDateTime nextDate = startDate;
            // In the all-day case the weekday is judged in UTC, and the result is rebuilt with
            // LocalDateTime(long), which reads the instant in the default zone. The result keeps
            // the start's local time of day, moved by whole UTC days.
            if (isAllDay)
            {
                // convert startDate from the local time zone to UTC first
                DateTime sd = startDate.toDateTime().withZone(DateTimeZone.UTC);
                
                // Indexes the flags with Joda's ISO day of week minus one, so Monday 1 maps to
                // days[0] and Sunday 7 maps to days[6]. This matches the order of DAY_CODES and of
                // the mo..su attributes read by parseWeekly. If no flag among the first seven is
                // set, the search stops after one week.
                for (int n = 0; n < 7 && !days[sd.getDayOfWeek() - 1]; n++)
                    sd = sd.plusDays(1);
                
                nextDate = new LocalDateTime(sd.getMillis());
            }
            else
            {
                // Here the weekday is judged on the local fields, and the time of day is kept as
                // it is.
                for (int n = 0; n < 7 && !days[nextDate.getDayOfWeek() - 1]; n++)
                    nextDate = nextDate.plusDays(1);
            }
            
            return nextDate;
            
        }
        
        public String toString()
        {
          return String.format("(Weely: _WeekFrequency = %s, mo=%b, tu=%b, we=%b, th=%b, fr=%b, sa=%b, su=%b)", 
                  interval, days[0], days[1], days[2], days[3], days[4], days[5], days[6]);
        }
        
        /**
         * INTERVAL is always written, even when it is 0, and BYDAY appears only when at least one
         * flag is set. For example, interval 1, firstDayOfWeek su, mo and fr give
         * FREQ=WEEKLY;INTERVAL=1;WKST=SU;BYDAY=MO,FR.
         */
        public String toRuleString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("FREQ=WEEKLY");
            sb.append(";");
            sb.append("INTERVAL=" + interval);
            sb.append(String.format(";WKST=%s", org.apache.commons.lang3.StringUtils.upperCase(firstDayOfWeek)));
            
            // Puts the BYDAY= prefix before the first set day and a comma before each later one,
            // walking in Monday-first order.
            boolean first = true;
            
            for (int i = 0; i < 7; i++)
            {
                if (days[i])
                {
                    if (first)
                    {
                        sb.append(";BYDAY=");
                        first = false;
                    }
                    else
                        sb.append(",");
                    
                    sb.append(DAY_CODES[i]);
                }
            }
            
            return sb.toString();
        }
    }
    
    /**
     * Has no nextDate, so the outer nextDate returns the start unchanged for monthly rules.
     */
    public static class MonthlyRule
    {
        public int interval;
        /**
         * Copied as-is from the day attribute and written straight into BYMONTHDAY, with no check
         * that it is a number.
         */
        public String day;

        /**
         * For example, interval 1 and day 15 give FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=15.
         */
        public String toRuleString()
        {
            StringBuffer sb = new StringBuffer();
            
            sb.append("FREQ=MONTHLY");
            sb.append(";");
            sb.append("INTERVAL=" + interval);
            sb.append(";");
            sb.append("BYMONTHDAY=" + day);
            
            return sb.toString();
        }
        
        @Override
        public String toString()
        {
          return String.format("(Monthly: _MonthFrequency = %s, _Day = %s)", interval, day);
        }
    }
    
    public static class MonthlyByDayRule
    {
        public int interval;
        /**
         * getFirstSetDay returns the flag index plus one. So mo..su become codes 1 to 7, day
         * becomes 8, weekday 9 and weekend_day 10, and nextDate and toRuleString branch on these
         * codes.
         */
        public boolean[] days = new boolean[10];
        // mo=0, tu, we, th, fr, sa, su, day=7, weekday=8, weekend_day=9
        public String weekdayOfMonth;
        
        // Ordinal names that weekdayOfMonth may hold
        public String[] ordinalNames = {"first", "second", "third", "fourth", "last"};
        
        /**
         * Only the lowest set flag counts when several are set. With no flag set it returns 1, so
         * the rule acts as Monday.
         */
        private int getFirstSetDay()
        {
            for (int i = 0; i < days.length; i++)
            {
                if (days[i])
                    return i + 1;
            }
            
            return 1;
        }
        
        /**
         * Maps last to -1 and first through fourth to 1 to 4. Any other text, including the empty
         * string from a missing attribute, gives 1. weekdayOfMonth must be non-null.
         */
        private int getOrdinal()
        {
            int ordinalIndex = 1;
            
            if (weekdayOfMonth.equals("last"))
            {
                ordinalIndex = -1;
            }
            else
            {
                for (int i = 0; i < ordinalNames.length; i++)
                {
                    if (weekdayOfMonth.equals(ordinalNames[i]))
                    {
                        ordinalIndex = i + 1;
                        break;
                    }
                }
            }
            
            return ordinalIndex;
        }
        
        /**
         * Finds the match only within the start's own month and may return a date before the
         * start. The outer nextDate checks for that and moves on to a later month.
         */
        public LocalDateTime nextDate(LocalDateTime startDate, boolean isAllDay)
        {
            int ordinal = getOrdinal();
            int day = getFirstSetDay();
            
            // Moves an all-day start onto its UTC calendar date at midnight before the month and
            // year are read.
            if (isAllDay)
            {
                DateTime sd = startDate.toDateTime().withZone(DateTimeZone.UTC);
                startDate = new LocalDateTime(sd.getYear(), sd.getMonthOfYear(), sd.getDayOfMonth(), 0, 0, 0);
            }
            
            // The month and year come from the start after any all-day change, so a start near
            // midnight can fall in a different UTC month.
            int month = startDate.getMonthOfYear();
            int year = startDate.getYear();
            
            // Codes 1 to 7 are passed on as Joda ISO day numbers. Codes 8, 9 and 10 become kinds
            // 0, 1 and 2, and last with code 8 uses getLastDayOfMonth instead. Each branch copies
            // the start's hour, minute, second and millisecond onto the date it finds.
            if (day >= 1 && day <= 7)
                startDate = FileUtils.getNthDayOfWeekInMonth(ordinal, day, month, year).withTime(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute(), startDate.getMillisOfSecond());
            else if (day == 8)
                startDate = (ordinal == -1 ? FileUtils.getLastDayOfMonth(startDate) : FileUtils.getNthDayOfKindInMonth(ordinal, month, year, 0)).withTime(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute(), startDate.getMillisOfSecond());
            else if (day == 9)
                startDate = (ordinal == -1 ? FileUtils.getLastDayOfKindInMonth(month, year, 1) : FileUtils.getNthDayOfKindInMonth(ordinal, month, year, 1)).withTime(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute(), startDate.getMillisOfSecond());
            else if (day == 10)
                startDate = (ordinal == -1 ? FileUtils.getLastDayOfKindInMonth(month, year, 2) : FileUtils.getNthDayOfKindInMonth(ordinal, month, year, 2)).withTime(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute(), startDate.getMillisOfSecond());
            
            // Builds UTC midnight on the chosen date and reads it back in the default zone. In a
            // zone two hours behind UTC, for example, the result reads 22:00 on the day before.
            if (isAllDay)
            {
                DateTime sd = new DateTime(startDate.getYear(), startDate.getMonthOfYear(), startDate.getDayOfMonth(), 0, 0, 0, DateTimeZone.UTC);
                startDate = new LocalDateTime(sd.getMillis());
            }
            
            return startDate;
        }

        /**
         * For example, second with tu and interval 1 gives FREQ=MONTHLY;INTERVAL=1;BYDAY=2TU. Last
         * with weekday gives FREQ=MONTHLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1.
         */
        public String toRuleString()
        {
            StringBuffer sb = new StringBuffer();
            
            sb.append("FREQ=MONTHLY");
            sb.append(";");
            sb.append("INTERVAL=" + interval);
            
            int day = getFirstSetDay();
            if (day >= 1 && day <= 7)
            {
                sb.append(";");
                sb.append("BYDAY=");
                if (!org.apache.commons.lang3.StringUtils.isEmpty(weekdayOfMonth))
                {
                    // The ordinal is written directly before the day code, as in BYDAY=2TU, or
                    // BYDAY=-1FR for "last". When the ordinal is omitted, only the day code
                    // follows BYDAY=.
                    sb.append(getOrdinal());
                }
                
                sb.append(DAY_CODES[getFirstSetDay() - 1]);
            }
            else if (day == 8)
            {
                // Any day of the month: all seven day codes are listed and BYSETPOS picks the nth
                // one, so ordinal 3 means the third day of the month.
                sb.append(";BYDAY=MO,TU,WE,TH,FR,SA,SU");
                
                if (!org.apache.commons.lang3.StringUtils.isEmpty(weekdayOfMonth))
                {
                    sb.append(";BYSETPOS=");
                    sb.append(getOrdinal());
                }
            }
            else if (day == 9)
            {
                // Weekdays only: BYSETPOS picks among Monday to Friday, so ordinal 1 is the first
                // weekday of the month.
                sb.append(";BYDAY=MO,TU,WE,TH,FR");
                
                if (!org.apache.commons.lang3.StringUtils.isEmpty(weekdayOfMonth))
                {
                    sb.append(";BYSETPOS=");
                    sb.append(getOrdinal());
                }
            }
            else if (day == 10)
            {
                // Weekend days only: BYSETPOS picks among Saturdays and Sundays, so last gives
                // BYSETPOS=-1.
                sb.append(";BYDAY=SA,SU");
                
                if (!org.apache.commons.lang3.StringUtils.isEmpty(weekdayOfMonth))
                {
                    sb.append(";BYSETPOS=");
                    sb.append(getOrdinal());
                }
            }
            
            return sb.toString();
        }
    }
    
    /**
     * month and monthDay stay strings from the XML until nextDate parses them.
     */
    public static class YearlyRule
    {
        public int interval;
        public String monthDay;
        public String month;
        
        /**
         * For example, interval 1, month 3 and monthDay 15 give
         * FREQ=YEARLY;INTERVAL=1;BYMONTH=3;BYMONTHDAY=15.
         */
        public String toRuleString()
        {
            StringBuffer sb = new StringBuffer();
            
            sb.append("FREQ=YEARLY");
            sb.append(";INTERVAL=" + interval);
            sb.append(";BYMONTH=" + month);
            sb.append(";BYMONTHDAY=" + monthDay);
            
            return sb.toString();
        }
        
        /**
         * Builds the date in the start's year with the start's hour, minute and second, and leaves
         * the milliseconds at zero. Integer.parseInt throws on text that isn't a number, and Joda
         * throws on a day the month lacks, such as day 30 in month 2.
         */
        public LocalDateTime nextDate(LocalDateTime startDate)
        {
            int month = Integer.parseInt(this.month);
            int monthDay = Integer.parseInt(this.monthDay);
            LocalDateTime nextDate = new LocalDateTime(startDate.getYear(), month, monthDay,
                    startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute());
            if (nextDate.isBefore(startDate))
                nextDate.plusYears(1);
            
            return nextDate;
        }
    }
    
    /**
     * Works like MonthlyByDayRule, but the month is fixed by the rule rather than taken from the
     * start.
     */
    public static class YearlyByDayRule
    {
        public int interval;
        public String month;
        public boolean[] days = new boolean[10];
        // mo=0, tu, we, th, fr, sa, su, day=7, weekday=8, weekend_day=9
        public String weekdayOfMonth;
        
        // Ordinal names that weekdayOfMonth may hold
        public String[] ordinalNames = {"first", "second", "third", "fourth", "last"};
        
        private int getFirstSetDay()
        {
            for (int i = 0; i < days.length; i++)
            {
                if (days[i])
                    return i + 1;
            }
            
            return 1;
        }
        
        private int getOrdinal()
        {
            int ordinalIndex = 1;
            
            if (weekdayOfMonth.equals("last"))
            {
                ordinalIndex = -1;
            }
            else
            {
                for (int i = 0; i < ordinalNames.length; i++)
                {
                    if (weekdayOfMonth.equals(ordinalNames[i]))
                    {
                        ordinalIndex = i + 1;
                        break;
                    }
                }
            }
            
            return ordinalIndex;
        }
        
        /**
         * Looks only in the rule's month of the start's year and may return a date before the
         * start. The outer nextDate then tries a later year.
         */
        public LocalDateTime nextDate(LocalDateTime startDate, boolean isAllDay)
        {
            int ordinal = getOrdinal();
            int day = getFirstSetDay();
            
            if (isAllDay)
            {
                DateTime sd = startDate.toDateTime().withZone(DateTimeZone.UTC);
                startDate = new LocalDateTime(sd.getYear(), sd.getMonthOfYear(), sd.getDayOfMonth(), 0, 0, 0);
            }
            
            // An empty month attribute makes Integer.parseInt throw NumberFormatException here.
            int month = Integer.parseInt(this.month);
            int year = startDate.getYear();
            
            // Uses the same code-to-helper mapping as MonthlyByDayRule. In the code 8 last case
            // the start is first moved into the rule's month, so getLastDayOfMonth looks at that
            // month.
            if (day >= 1 && day <= 7)
                startDate = FileUtils.getNthDayOfWeekInMonth(ordinal, day, month, year).withTime(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute(), startDate.getMillisOfSecond());
            else if (day == 8)
                startDate = (ordinal == -1 ? FileUtils.getLastDayOfMonth(startDate.withMonthOfYear(month)) : FileUtils.getNthDayOfKindInMonth(ordinal, month, year, 0)).withTime(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute(), startDate.getMillisOfSecond());
            else if (day == 9)
                startDate = (ordinal == -1 ? FileUtils.getLastDayOfKindInMonth(month, year, 1) : FileUtils.getNthDayOfKindInMonth(ordinal, month, year, 1)).withTime(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute(), startDate.getMillisOfSecond());
            else if (day == 10)
                startDate = (ordinal == -1 ? FileUtils.getLastDayOfKindInMonth(month, year, 2) : FileUtils.getNthDayOfKindInMonth(ordinal, month, year, 2)).withTime(startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute(), startDate.getMillisOfSecond());
            
            // Same UTC midnight step as in MonthlyByDayRule.nextDate.
            if (isAllDay)
            {
                DateTime sd = new DateTime(startDate.getYear(), startDate.getMonthOfYear(), startDate.getDayOfMonth(), 0, 0, 0, DateTimeZone.UTC);
                startDate = new LocalDateTime(sd.getMillis());
            }
            
            return startDate;
        }

        /**
         * Written as a monthly rule with the interval in months and BYMONTH at the end. For
         * example, interval 2, month 6, last and fr give
         * FREQ=MONTHLY;INTERVAL=24;BYDAY=-1FR;BYMONTH=6.
         */
        public String toRuleString()
        {
            StringBuffer sb = new StringBuffer();

            sb.append("FREQ=MONTHLY");
            // parseYearlyByDay stores 0 for a missing or non-numeric yearFrequency, which gives
            // INTERVAL=0.
            sb.append(";INTERVAL=" + interval * 12);
           
            int day = getFirstSetDay();
            if (day >= 1 && day <= 7)
            {
                sb.append(";BYDAY=");
                if (!org.apache.commons.lang3.StringUtils.isEmpty(weekdayOfMonth))
                {
                    sb.append(getOrdinal());
                }
                
                sb.append(DAY_CODES[getFirstSetDay() - 1]);
            }
            else if (day == 8)
            {
                sb.append(";BYDAY=MO,TU,WE,TH,FR,SA,SU");
                
                if (!org.apache.commons.lang3.StringUtils.isEmpty(weekdayOfMonth))
                {
                    sb.append(";BYSETPOS=");
                    sb.append(getOrdinal());
                }
            }
            else if (day == 9)
            {
                sb.append(";BYDAY=MO,TU,WE,TH,FR");
                
                if (!org.apache.commons.lang3.StringUtils.isEmpty(weekdayOfMonth))
                {
                    sb.append(";BYSETPOS=");
                    sb.append(getOrdinal());
                }
            }
            else if (day == 10)
            {
                sb.append(";BYDAY=SA,SU");
                
                if (!org.apache.commons.lang3.StringUtils.isEmpty(weekdayOfMonth))
                {
                    sb.append(";BYSETPOS=");
                    sb.append(getOrdinal());
                }
            }
            
            sb.append(";BYMONTH=" + month);
            
            return sb.toString();
        }
    }
    
    /**
     * Daily and weekly results are returned as computed. Monthly and any unrecognised frequency
     * return the start. The three by-day and yearly kinds retry once in the next period when their
     * first match falls before the start.
     */
    public LocalDateTime nextDate(LocalDateTime startDate, boolean isAllDay)
    {
        LocalDateTime nextDate = startDate;
        
        if (frequency.equals("daily"))
            return daily.nextDate(startDate, isAllDay);
        else if (frequency.equals("weekly"))
            return weekly.nextDate(startDate, isAllDay);
        else if (frequency.equals("monthly"))
        {
            // monthly rules keep the start date
        }
        else if (frequency.equals("monthlyByDay"))
        {
            // For example, with a start on the 20th and a second Tuesday rule, the match falls
            // between the 8th and the 14th, which is before the start. The start then moves
            // forward by interval months and the search runs once more.
            nextDate = monthlyByDay.nextDate(startDate, isAllDay);
            
            if (nextDate.isBefore(startDate))
            {
                startDate = startDate.plusMonths(monthlyByDay.interval);
                nextDate = monthlyByDay.nextDate(startDate, isAllDay);
            }
        }
        else if (frequency.equals("yearly"))
        {
            // The match in the start's year is compared with the start. If it is earlier, the
            // start moves forward by interval years and one more match is computed.
            LocalDateTime startDateYear = yearly.nextDate(startDate);
            
            if (startDateYear.isBefore(startDate))
            {
                startDate = startDate.plusYears(yearly.interval);
                nextDate = yearly.nextDate(startDate);
            }
            else
            {
                nextDate = startDateYear;
            }
        }
        else if (frequency.equals("yearlyByDay"))
        {
            // Same one-retry pattern as monthlyByDay, but the step is interval years.
            nextDate = yearlyByDay.nextDate(startDate, isAllDay);
            
            if (nextDate.isBefore(startDate))
            {
                startDate = startDate.plusYears(yearlyByDay.interval);
                nextDate = yearlyByDay.nextDate(startDate, isAllDay);
            }

        }
        
        return nextDate;
    }
    
    /**
     * Diagnostic text only. The monthlyByDay, yearly and yearlyByDay rules are left out, and null
     * rules show as empty text.
     */
    @Override
    public String toString()
    {
      return String.format("_RepeatType = %s, _Daily = %s, _Weekly = %s, " +
          "_Monthly = %s, _RepeatInstances = %d, _RepeatForever = %b, _WindowEnd = %s",
          frequency,
          daily == null ? "" : daily.toString(),
          weekly == null ? "" : weekly.toString(),
          monthly == null ? "" : monthly.toString(),
          repeatInstances,
          repeatForever,
          windowEnd);
    }
    
    /**
     * Joins the selected rule's string with COUNT or UNTIL, with no RRULE: prefix. A null or
     * unmatched frequency gives only the count or until part.
     */
    public String toRuleString(long thisEventId, int trailerLength)
    {
        StringBuffer sb = new StringBuffer();
        
        if (frequency.equals("daily"))
        {
            sb.append(daily.toRuleString());
        }
        else if (frequency.equals("weekly"))
        {
            sb.append(weekly.toRuleString());
        }
        else if (frequency.equals("monthly"))
        {
            sb.append(monthly.toRuleString());
        }
        else if (frequency.equals("monthlyByDay"))
        {
            sb.append(monthlyByDay.toRuleString());
        }
        else if (frequency.equals("yearly"))
        {
            sb.append(yearly.toRuleString());
        }
        else if (frequency.equals("yearlyByDay"))
        {
            sb.append(yearlyByDay.toRuleString());
        }
        
        // COUNT takes priority, so UNTIL is written only when repeatInstances is zero or below.
        if (repeatInstances > 0)
        {
            sb.append(";");
            sb.append("COUNT=" + repeatInstances);
        }
        else if (!repeatForever && !org.apache.commons.lang3.StringUtils.isEmpty(windowEnd))
        {
            // windowEnd is read as a time in the default zone and written in UTC. For example,
            // 18:00 local in a zone two hours ahead of UTC becomes T160000Z. A ParseException is
            // printed and the UNTIL part is left out.
            try
            {
            
                DateTime until = new DateTime(FileUtils.parseDate(windowEnd), DateTimeZone.forTimeZone(TimeZone.getDefault()));
                
                String dateFormat = "yyyyMMdd'T'HHmmss'Z'";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    
                String formatted = sdf.format(until.toDate());
                
                sb.append(";");
                sb.append("UNTIL=" + formatted);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
        
        
        
        return sb.toString();
    }
    
    /**
     * Errors are printed, not thrown, and any fields set before the failure stay set. The fields
     * are not reset first, so the object is meant to be filled once.
     */
    public void parseXml(String xml)
    {
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Turns off external general and parameter entities. A parser that rejects either
            // feature keeps its default setting.
            try
            {
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignored)
            {
                // parser does not support these features
            }
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
         
            Document doc;
            InputSource is=new InputSource(new StringReader(xml));
            doc = docBuilder.parse(is);
            
            // Only the first rule element is used. With none present, no field changes.
            NodeList ruleNodes = doc.getElementsByTagName("rule");
            Element ruleElement = null;
            if (ruleNodes != null && ruleNodes.getLength() > 0)
            {
                ruleElement = (Element) ruleNodes.item(0);
                
                // If the rule has no repeat element, frequency stays unset, but the count, end and
                // first-day elements below are still read.
                NodeList repeatNodes = ruleElement.getElementsByTagName("repeat");
                if (repeatNodes != null && repeatNodes.getLength() > 0)
                {
                    Element repeatElement = (Element) repeatNodes.item(0);
                    
                    // The kinds are tried in a fixed order: daily, weekly, monthlyByDay, monthly,
                    // yearly, yearlyByDay. getElementsByTagName matches exact names anywhere under
                    // repeat, and the first kind found wins.
                    NodeList dailyNodes = repeatElement.getElementsByTagName("daily");
                    if (dailyNodes != null && dailyNodes.getLength() > 0)
                    {
                        frequency = "daily";
                        daily = parseDaily((Element) dailyNodes.item(0));
                    }
                    else
                    {
                        NodeList weeklyNodes = repeatElement.getElementsByTagName("weekly");
                        if (weeklyNodes != null && weeklyNodes.getLength() > 0)
                        {
                            frequency = "weekly";
                            weekly = parseWeekly((Element) weeklyNodes.item(0));
                        }
                        else
                        {
                            NodeList monthlyByDayNodes = repeatElement.getElementsByTagName("monthlyByDay");
                            if (monthlyByDayNodes != null && monthlyByDayNodes.getLength() > 0)
                            {
                                frequency = "monthlyByDay";
                                monthlyByDay = parseMonthlyByDay((Element) monthlyByDayNodes.item(0));
                            }
                            else
                            {
                                NodeList monthlyNodes = repeatElement.getElementsByTagName("monthly");
                                if (monthlyNodes != null && monthlyNodes.getLength() > 0)
                                {
                                    frequency = "monthly";
                                    monthly = parseMonthly((Element) monthlyNodes.item(0));
                                }
                                else
                                {
                                    NodeList yearlyNodes = repeatElement.getElementsByTagName("yearly");
                                    if (yearlyNodes != null && yearlyNodes.getLength() > 0)
                                    {
                                        frequency = "yearly";
                                        yearly = parseYearly((Element) yearlyNodes.item(0));
                                    }
                                    else
                                    {
                                        NodeList yearlyByDayNodes = repeatElement.getElementsByTagName("yearlyByDay");
                                        if (yearlyByDayNodes != null && yearlyByDayNodes.getLength() > 0)
                                        {
                                            frequency = "yearlyByDay";
                                            yearlyByDay = parseYearlyByDay((Element) yearlyByDayNodes.item(0));
                                        }
                                        else
                                        {
                                            // With no known kind the method returns early, so
                                            // repeatInstances, repeatForever, windowEnd and
                                            // firstDayOfWeek are not read.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                // repeatInstances
                NodeList instancesNodes = ruleElement.getElementsByTagName("repeatInstances");
                // Integer.parseInt takes the raw text content, so any surrounding whitespace or
                // other text throws. The catch at the end takes it.
                if (instancesNodes != null && instancesNodes.getLength() > 0)
                {
                    repeatInstances = Integer.parseInt(((Element) instancesNodes.item(0)).getTextContent());
                }
                else
                {
                    // Read only when there is no repeatInstances element. Unlike the other
                    // lookups, repeatForever and windowEnd are searched for in the whole document,
                    // not just inside the rule element.
                    NodeList foreverNodes = doc.getElementsByTagName("repeatForever");
                    if (foreverNodes != null && foreverNodes.getLength() > 0)
                    {
                        repeatForever = org.apache.commons.lang3.StringUtils.equalsIgnoreCase(((Element) foreverNodes.item(0)).getTextContent(), "FALSE");
                    }
                    else
                    {
                        NodeList windowEndNodes = doc.getElementsByTagName("windowEnd");
                        if (windowEndNodes != null && windowEndNodes.getLength() > 0)
                            windowEnd = ((Element) windowEndNodes.item(0)).getTextContent();
                    }
                }
                
                // first day of week
                NodeList firstDayOfWeekNodes = ruleElement.getElementsByTagName("firstDayOfWeek");
                // The text is kept unchanged and replaces the SU default. The weekly rule
                // upper-cases it when writing WKST.
                if (firstDayOfWeekNodes != null && firstDayOfWeekNodes.getLength() > 0)
                {
                    Element firstDayElement = (Element) firstDayOfWeekNodes.item(0);
                    if (firstDayElement != null)
                    {
                        firstDayOfWeek = firstDayElement.getTextContent();
                    }
                }
            }
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (SAXParseException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            // Also catches NumberFormatException from the parse helpers. frequency is assigned
            // before each helper runs, so it can be set while its rule field is still null.
            e.printStackTrace();
        }
    }

    /**
     * DOM getAttribute gives the empty string for a missing attribute, so a missing monthFrequency
     * makes Integer.parseInt throw.
     */
    private MonthlyRule parseMonthly(Element element)
    {
        MonthlyRule rule = new MonthlyRule();
        rule.interval = Integer.parseInt(element.getAttribute("monthFrequency"));
        rule.day = element.getAttribute("day");
        
        return rule;
    }

    /**
     * Each attribute fills the flag slot named in MonthlyByDayRule. toBoolean reads a missing
     * attribute as false, and a missing weekdayOfMonth becomes the empty string, which means
     * ordinal 1 in nextDate and no ordinal in toRuleString.
     */
    private MonthlyByDayRule parseMonthlyByDay(Element e)
    {
        MonthlyByDayRule rule = new MonthlyByDayRule();
        
        rule.interval = Integer.parseInt(e.getAttribute("monthFrequency"));
        rule.days[0] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("mo"));
        rule.days[1] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("tu"));
        rule.days[2] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("we"));
        rule.days[3] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("th"));
        rule.days[4] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("fr"));
        rule.days[5] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("sa"));
        rule.days[6] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("su"));
        rule.days[7] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("day"));
        rule.days[8] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("weekday"));
        rule.days[9] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("weekend_day"));
        rule.weekdayOfMonth = e.getAttribute("weekdayOfMonth");
        
        return rule;
    }
    
    /**
     * weekFrequency must be numeric, or Integer.parseInt throws. Each missing day attribute leaves
     * its flag false.
     */
    private WeeklyRule parseWeekly(Element element)
    {
        WeeklyRule rule = new WeeklyRule();
        rule.interval = Integer.parseInt(element.getAttribute("weekFrequency"));
        
        rule.days[0] = org.apache.commons.lang3.BooleanUtils.toBoolean(element.getAttribute("mo"));
        rule.days[1] = org.apache.commons.lang3.BooleanUtils.toBoolean(element.getAttribute("tu"));
        rule.days[2] = org.apache.commons.lang3.BooleanUtils.toBoolean(element.getAttribute("we"));
        rule.days[3] = org.apache.commons.lang3.BooleanUtils.toBoolean(element.getAttribute("th"));
        rule.days[4] = org.apache.commons.lang3.BooleanUtils.toBoolean(element.getAttribute("fr"));
        rule.days[5] = org.apache.commons.lang3.BooleanUtils.toBoolean(element.getAttribute("sa"));
        rule.days[6] = org.apache.commons.lang3.BooleanUtils.toBoolean(element.getAttribute("su"));
        
        return rule;
    }
    
    /**
     * day and month stay strings here. They are checked only when YearlyRule.nextDate parses them.
     */
    private YearlyRule parseYearly(Element element)
    {
        YearlyRule rule = new YearlyRule();
        rule.interval = Integer.parseInt(element.getAttribute("yearFrequency"));
        rule.monthDay = element.getAttribute("day");
        rule.month = element.getAttribute("month");
        
        return rule;
    }
    
    private YearlyByDayRule parseYearlyByDay(Element e)
    {
        YearlyByDayRule rule = new YearlyByDayRule();
        
        // NumberUtils.toInt returns 0 for a missing or non-numeric value instead of throwing,
        // unlike the other parse helpers.
        rule.interval = org.apache.commons.lang3.math.NumberUtils.toInt(e.getAttribute("yearFrequency"));
        rule.month = e.getAttribute("month");
        rule.days[0] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("mo"));
        rule.days[1] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("tu"));
        rule.days[2] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("we"));
        rule.days[3] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("th"));
        rule.days[4] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("fr"));
        rule.days[5] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("sa"));
        rule.days[6] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("su"));
        rule.days[7] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("day"));
        rule.days[8] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("weekday"));
        rule.days[9] = org.apache.commons.lang3.BooleanUtils.toBoolean(e.getAttribute("weekend_day"));
        rule.weekdayOfMonth = e.getAttribute("weekdayOfMonth");
        
        return rule;
    }

    /**
     * A missing dayFrequency is stored as -1, which tells DailyRule.toRuleString to leave INTERVAL
     * out. Text that is not a number still throws.
     */
    private DailyRule parseDaily(Element e)
    {
        DailyRule rule = new DailyRule();
        
        String dayFrequency = e.getAttribute("dayFrequency");
        String weekdayStr = e.getAttribute("weekday");

        if (!org.apache.commons.lang3.StringUtils.isEmpty(dayFrequency))
        {
            rule.interval = Integer.parseInt(dayFrequency);
        }
        else
        {
            rule.interval = -1;
        }
        
        // A missing weekday attribute arrives as the empty string, which toBoolean reads as false.
        rule.weekdaysOnly = org.apache.commons.lang3.BooleanUtils.toBoolean(weekdayStr);
        
        return rule;
    }
}
