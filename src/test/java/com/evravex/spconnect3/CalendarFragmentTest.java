/*
 * Runs the calendar screen under Robolectric against a local stub server, with a fixed clock and
 * UTC as the default zone; each test first opens the seeded list from the main activity's sites
 * tab and waits for January's month grid to show its events. The tests then switch views through
 * the mode spinner's listener, step, tap, long-press and search, and check the title, the grid's
 * text lines, the agenda rows or the fragment shown next with its arguments. waitFor pumps the
 * main looper while the server's answers arrive.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SpStubServer;

/** The calendar screen on the seeded "Calendar" list of the server stand-in, on Wednesday 15 January 2025. */
@RunWith(AppTestRunner.class)
public class CalendarFragmentTest {

    private SpStubServer server;
    private MainActivity activity;
    private FragmentContainerFragment container;
    private CalendarFragment calendar;

    private DateTimeZone zone;

    @Before
    public void openTheCalendar() throws Exception {
        // The previous default zone is kept so stop() can put it back; Joda's default is global
        // and would otherwise carry into later tests.
        zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.UTC);
        // With UTC as default and the clock fixed at 10:00 UTC, the app's now is 10:00 local time
        // on that day, which the asserted titles and dates depend on.
        DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(2025, 1, 15, 10, 0).toDateTime(DateTimeZone.UTC).getMillis());
        server = SpStubServer.start();
        SiteConnection site = new SiteConnection(1, server.siteUrl(), "alice", "DEMO", "alice-pass", "Demo", 1);
        ListInfo calendarList = null;
        // Element 1 of the call's result is read as the list collection; the loop keeps the last
        // list titled "Calendar", and calendarList stays null if there is none.
        for (Object list : (List<?>) SpWebServiceUtil.getListCollection(site, site.url)[1])
            if (((ListInfo) list).title.equals("Calendar"))
                calendarList = (ListInfo) list;

        // the main screen; its sites tab opens the list as SiteContentsFragment.openList opens a calendar list
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what was posted to the main thread, so the pager's pages are attached before the
        // lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is the one FragmentPagerAdapter gives a page: the pager's view id and the page
        // position after "android:switcher:".
        container = (FragmentContainerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainActivity.sitesPage);
        Bundle args = new Bundle();
        args.putParcelable("Site", site);
        args.putString("SiteUrl", site.url);
        args.putParcelable("SPList", calendarList);
        args.putString("FolderUrl", "");
        args.putInt("CalendarMode", 3);
        container.showFragment(null, CalendarFragment.class.getName(), args);
        shadowOf(Looper.getMainLooper()).idle();
        calendar = (CalendarFragment) container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Each test starts from January's month grid with its events loaded, not from an empty
        // grid.
        waitFor(() -> gridTexts().contains("Kick-off"));
    }

    @After
    public void stop() {
        // Undoes the fixed clock and UTC zone so tests run after this one see the real time and
        // zone.
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeZone.setDefault(zone);
        server.stop();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds; each round idles the main looper so
        // results posted to it are delivered before the next check.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is called once more, so one met on the last round still passes; on failure
        // the message lists the grid's lines.
        assertTrue("timed out; the grid shows " + gridTexts(), condition.call());
    }

    private List<String> gridTexts() {
        List<String> texts = new ArrayList<String>();
        // Before the view exists the list is empty, so waitFor keeps polling instead of failing.
        if (calendar != null && calendar.getView() != null) {
            GridLayout grid = (GridLayout) calendar.getView().findViewById(R.id.gridCalendar);
            // Every grid child is cast to TextView and its text split into non-empty lines, so a
            // cell "a\nb" adds "a" and "b"; contains on this list needs a whole line.
            for (int i = 0; i < grid.getChildCount(); i++)
                for (String line : ((TextView) grid.getChildAt(i)).getText().toString().split("\n"))
                    if (line.length() > 0)
                        texts.add(line);
        }
        return texts;
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    private List<CalendarSlot> agendaRows() {
        List<CalendarSlot> rows = new ArrayList<CalendarSlot>();
        Adapter adapter = calendar.agendaList.getAdapter();
        // Rows that are not CalendarSlot objects are skipped; a missing adapter gives an empty
        // list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof CalendarSlot)
                rows.add((CalendarSlot) adapter.getItem(i));
        return rows;
    }

    private void selectMode(int spinnerRow) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.spin_calendar_view);
        // Calls the listener directly with a null view and the row as position and id; rows 0 to 3
        // give month, week, day and agenda, as the assertions after each call show.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, spinnerRow, spinnerRow);
    }

    @Test
    public void showsTheMonthWeekDayAndAgendaOfTheCalendarWithItsRecurringEvent() throws Exception {
        assertEquals("January 2025", title());
        List<String> month = gridTexts();
        // Both the series title and the moved instance's title must be whole lines of the month
        // grid.
        assertTrue(month.toString(), month.contains("Weekly sync") && month.contains("Weekly sync (moved)"));

        selectMode(1);
        waitFor(() -> gridTexts().toString().contains("Kick-off"));
        String week = gridTexts().toString();
        assertTrue(title(), title().contains("Jan 12"));
        // Monday's instance was deleted, Wednesday's stands; the moved one stays on its own day
        assertTrue(week, week.contains("Weekly sync") && !week.contains("moved"));

        selectMode(2);
        // Checked straight away, without waitFor, so the day of the fixed date must show the
        // series at once.
        assertTrue(gridTexts().toString(), gridTexts().toString().contains("Weekly sync"));
        assertEquals("Jan 15, 2025", title());

        selectMode(3);
        waitFor(() -> agendaRows().size() > 0);
        List<String> agenda = new ArrayList<String>();
        // Each row becomes "date title", e.g. "2025-01-15 Kick-off", so the checks below pin both
        // the day and the title of an instance.
        for (CalendarSlot slot : agendaRows())
            agenda.add(slot.start.toLocalDate() + " " + slot.item.title);
        assertTrue(agenda.toString(), agenda.contains("2025-01-06 Weekly sync") && agenda.contains("2025-01-08 Weekly sync (moved)")
                && agenda.contains("2025-01-15 Kick-off") && agenda.contains("2025-01-29 Weekly sync"));
        assertFalse(agenda.toString(), agenda.contains("2025-01-13 Weekly sync"));
    }

    @Test
    public void previousAndNextStepTheMonthWeekAndDay() throws Exception {
        assertTrue(activity.findViewById(R.id.previous).isShown() && activity.findViewById(R.id.next).isShown());
        activity.findViewById(R.id.next).performClick();
        // February's events come from a new load, hence the wait for one of them.
        waitFor(() -> gridTexts().contains("Training week"));
        assertEquals("February 2025", title());
        assertFalse(gridTexts().contains("Kick-off"));
        activity.findViewById(R.id.previous).performClick();
        assertEquals("January 2025", title());
        // No waitFor before this check: stepping back must show January's events at once.
        assertTrue("January is not loaded again", gridTexts().contains("Kick-off"));

        selectMode(1);
        activity.findViewById(R.id.next).performClick();
        waitFor(() -> gridTexts().toString().contains("Weekly sync"));
        // Next moves the week start seven days, from Sunday 12 to Sunday 19 January.
        assertEquals(new LocalDateTime(2025, 1, 19, 0, 0), calendar.weekStartDate);
        assertFalse(gridTexts().toString().contains("Kick-off"));

        selectMode(2);
        activity.findViewById(R.id.next).performClick();
        assertEquals("Jan 20, 2025", title());
        assertTrue(gridTexts().toString(), gridTexts().toString().contains("Weekly sync"));
    }

    @Test
    public void dayThenMonthShowsTheMonth() throws Exception {
        selectMode(2);
        selectMode(0);
        assertEquals("January 2025", title());
        assertTrue(gridTexts().toString(), gridTexts().contains("Kick-off"));
    }

    @Test
    public void mondayChosenAsTheFirstDayStartsTheWeekHeaderOnMonday() throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        shadowOf(Looper.getMainLooper()).idle();
        ChoiceItemsDialogFragment choose = (ChoiceItemsDialogFragment) calendar.getFragmentManager().findFragmentByTag("39");
        // Checking row 1 and pressing the positive button picks Monday, which the header check
        // below confirms.
        choose.listView.setItemChecked(1, true);
        ((AlertDialog) choose.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridLayout header = (GridLayout) calendar.getView().findViewById(R.id.gridCalendarHeader);
        // The header's first cell must read "Mon" and the grid must be rebuilt with January's
        // events.
        waitFor(() -> ((TextView) header.getChildAt(0)).getText().toString().equals("Mon") && gridTexts().contains("Kick-off"));
    }

    @Test
    public void searchShowsTheHitsAndATappedEventOpensReadOnly() throws Exception {
        new SearchQueryListener(calendar, new RoboMenuItem()).onQueryTextSubmit("Kick-off");
        ListView hits = (ListView) calendar.getView().findViewById(R.id.list2);
        waitFor(() -> hits.getAdapter().getCount() > 0);
        assertEquals(2, ((ViewFlipper) calendar.getView().findViewById(R.id.ViewFlipper1)).getDisplayedChild());
        assertEquals("Kick-off", ((SearchResultItem) hits.getAdapter().getItem(0)).title);

        selectMode(3);
        waitFor(() -> agendaRows().size() > 0);
        ListView agendaList = calendar.agendaList;
        int position = 0;
        // Walks past non-slot rows and slots of other events; there is no bound, so the agenda
        // must hold a Kick-off slot.
        while (!(agendaList.getItemAtPosition(position) instanceof CalendarSlot)
                || !((CalendarSlot) agendaList.getItemAtPosition(position)).item.title.equals("Kick-off"))
            position++;
        // A null view is enough: the click reaches the list's item click listener with the
        // position and id.
        agendaList.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(PropertiesFragment.class, shown.getClass());
        assertTrue(shown.getArguments().getBoolean("Readonly"));
        assertEquals("Kick-off", ((ListItem) shown.getArguments().getParcelable("ListItem")).title);
    }

    /**
     * Month cells are tagged with their day at midnight; returns null when no cell matches, and
     * the caller's click would then throw.
     */
    private View monthCell(LocalDateTime day) {
        GridLayout grid = (GridLayout) calendar.getView().findViewById(R.id.gridCalendar);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (day.equals(grid.getChildAt(i).getTag()))
                return grid.getChildAt(i);
        return null;
    }

    @Test
    public void aTappedDayListsItsEventsAndALongPressedDayOpensInTheDayView() throws Exception {
        monthCell(new LocalDateTime(2025, 1, 15, 0, 0)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EventListDialogFragment dayDialog = (EventListDialogFragment) calendar.getFragmentManager().findFragmentByTag("24");
        List<String> titles = new ArrayList<String>();
        for (CalendarSlot slot : dayDialog.events)
            titles.add(slot.item.title);
        // Sorted so the check does not depend on the order the dialog holds the events in.
        Collections.sort(titles);
        assertEquals("[Kick-off, Weekly sync]", titles.toString());
        dayDialog.dismiss();

        monthCell(new LocalDateTime(2025, 1, 20, 0, 0)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A long press opens the day choice dialog tagged "21"; its row 1 is the "show day"
        // choice.
        StringChoiceDialogFragment choices = (StringChoiceDialogFragment) calendar.getFragmentManager().findFragmentByTag("21");
        ListView list = ((AlertDialog) choices.getDialog()).getListView();
        assertEquals(activity.getString(R.string.day_choice_show_day), list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calendar.calendarMode);
        assertEquals("Jan 20, 2025", title());
        assertTrue(gridTexts().toString(), gridTexts().toString().contains("Weekly sync"));
    }

    @Test
    public void theAllDayBarOfAWeekOpensItsEvent() throws Exception {
        selectMode(1);
        // Jumps the week view to the week holding 28 April 2025, whose events are loaded then.
        calendar.onDateSelected(new LocalDateTime(2025, 4, 28, 0, 0));
        waitFor(() -> gridTexts().contains("Company holiday"));
        GridLayout grid = (GridLayout) calendar.getView().findViewById(R.id.gridCalendar);
        // Clicks every grid cell whose whole text is the all-day event's title.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i)).getText().toString().equals("Company holiday"))
                grid.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(PropertiesFragment.class, shown.getClass());
        assertEquals("Company holiday", ((ListItem) shown.getArguments().getParcelable("ListItem")).title);
    }

    @Test
    public void aLongPressOnTheDayGridAddsAnEventAtTheChosenTime() throws Exception {
        selectMode(2);
        GridLayout grid = (GridLayout) calendar.getView().findViewById(R.id.gridCalendar);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (new LocalDateTime(2025, 1, 15, 10, 0).equals(grid.getChildAt(i).getTag()))
                grid.getChildAt(i).performLongClick();
        ListView times = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("All Day", times.getItemAtPosition(0));
        // 15-minute steps from 9:00: the fifth is 10:00
        times.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(PropertiesFragment.class, shown.getClass());
        assertEquals(new LocalDateTime(2025, 1, 15, 10, 0), shown.getArguments().getSerializable("EventDate"));
        assertFalse(shown.getArguments().getBoolean("AllDayEvent"));
        assertEquals(calendar.contentTypes.get(0).contentTypeId, shown.getArguments().getString("ContentTypeID"));
    }
}
