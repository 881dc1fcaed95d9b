/*
 * Shows a list's events as a month grid, a week or day time grid, an agenda list or a search
 * result list, and switches among them with a ViewFlipper whose children 0, 1 and 2 hold the grid,
 * the agenda and the search list. Loading runs through SyncTask: onActivityCreated starts a
 * list-metadata task, onListLoaded picks a view and calls refreshView, and refreshView draws from
 * _EventCache when it holds the current date or else starts an event download whose result fills
 * the cache and calls refreshView again. calendarMode (1 day, 2 week, 3 month, 4 agenda, 5 search)
 * chooses the drawing path, while currentDate, weekStartDate and dayDate hold the month, week and
 * day positions. Lane layouts built by MonthData and loadDayEvents are kept in maps that
 * reloadEvents empties. Dialog answers come back through the listener callbacks, keyed by request
 * code.
 */
package com.evravex.spconnect3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridLayout.Spec;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.evravex.spconnect3.bookmarks.ListBookmark;
import com.evravex.spconnect3.bookmarks.RootNodeProvider;
import com.evravex.spconnect3.calendar.CalendarLoadTask;
import com.evravex.spconnect3.calendar.SyncedCalendarFragment;
import com.evravex.spconnect3.calendar.SyncedCalendarStore;
import com.evravex.spconnect3.calendar.SyncedCalendarsFragment;

public class CalendarFragment 
	extends BaseFragment2 
	implements SyncTask.TaskListener, ChoiceDialogFragment.ChoiceListener, StringChoiceDialogFragment.ChoiceListener, EventListDialogFragment.EventSelectListener, PropertiesFragment.PropertiesHost, ConfirmDialogFragment.ConfirmCallback 
{
	/**
	 * Log tag, used when a search result's path cannot be parsed.
	 */
	public static String TAG="CalendarMonthFrag3";
	/**
	 * Lanes of all-day events and events lasting a day or more, keyed by the start date passed to
	 * loadDayEvents. A week view and a day view inside it therefore keep separate layouts, and
	 * drawTimeGrid reads only the entry for its own start date.
	 */
	private Map<LocalDateTime,List<List<ListItem>>> dayEvents;
	/**
	 * Lanes of timed events shorter than a day, keyed by each calendar day at midnight. The map is
	 * shared across calls, so a day laid out for a week view is reused when the same day is shown
	 * alone.
	 */
	private Map<LocalDateTime,DayLanes> dayLanesByDay;
	/**
	 * Used as a set of range start dates already passed to loadDayEvents; the values are always
	 * null. reloadEvents replaces it together with the two lane maps above.
	 */
	private Map<LocalDateTime,Object> loadedDays;	
	/**
	 * Text size in sp for labels in the all-day strip of the time grid; labelHeight is measured at
	 * this size.
	 */
	private int eventTextSize=10;
	/**
	 * Height of one line at eventTextSize, measured in drawTimeGrid; every all-day strip row is
	 * this tall.
	 */
	private int labelHeight;
	/**
	 * Height of one line at smallTextSize. In the time grid it is one quarter-hour row, and in the
	 * month grid it is one lane row.
	 */
	private int rowHeight;
	/**
	 * Width of the hour-label column: 50 dp converted to pixels in onActivityCreated.
	 */
	private int timeColumnWidth;
	/**
	 * Lane count of each displayed day in the time grid, indexed from the first shown day; timed
	 * events divide laneCount by it to get their column span.
	 */
	private int[] laneSpans;
	/**
	 * Widest lane count among the shown days; each day then takes this many grid columns. The
	 * month grid sets it to 1.
	 */
	private int laneCount;
    private MonthData monthData;
    private int screenWidth;
    private int screenHeight;
    private int startHour=0;
    private int hoursPerDay=24;
    private int largeTextSize=14;
    private int smallTextSize=12;
    private boolean isTablet=false;
    /**
     * Grid rows each event takes in the month view: 2 on tablets (time plus title), 1 on phones
     * (title only).
     */
    private int rowsPerEvent=1;
    /**
     * Lane rows under each week's date row in the month grid, computed in drawMonthView.
     */
    private int maxRows;
    /**
     * True from onCreate until the first onActivityCreated; that first call starts the list load,
     * and later calls only redraw.
     */
    private boolean firstLoad=true;
    /**
     * Event store queried by date; created in onCreate with the first day of the week.
     */
    EventCache _EventCache;

    /**
     * Lanes for one day's timed events. Each inner list holds events that do not overlap, and an
     * event goes into the first lane that accepts it. The constructor adds one empty lane, so
     * getLaneCount is at least 1 even for a day with no events.
     */
    private static class DayLanes
    {
        public List<List<ListItem>> lanes;

        public DayLanes()
        {
            lanes =new ArrayList<List<ListItem>>();
            lanes.add(new ArrayList<ListItem>());
        }

        public int getLaneCount()
        {
        	return lanes.size();
        }

        /**
         * Debug text: each lane's index followed by the title, start and end of its events.
         */
        @Override
        public String toString()
        {
        	StringBuffer sb=new StringBuffer();
        	sb.append("(");
        	
        	int i = 0;
            for (List<ListItem> lane : lanes) {
            
            	sb.append("single events = (");
            
            	sb.append(i++ + ", ");
                for (ListItem item : lane)
                {
                	sb.append("("+item.title+", " + item.getStartDateTime() + ", "
                            + item.getEndDateTime()+")");
                }
                sb.append(")");
            }

            sb.append(")");
            
            return sb.toString();
        }
    }	
    
    /**
     * Lanes for one week of the month grid, filled by MonthData. Lane i is drawn as the i-th event
     * row below that week's date labels. Like DayLanes it starts with one empty lane.
     */
    private static class WeekLanes 
    {
        public List<List<ListItem>>  lanes;

        public WeekLanes()
        {
            lanes=new ArrayList<List<ListItem>>();
            lanes.add(new ArrayList<ListItem>());
        }

        public int getLaneCount()
        {
        	return lanes.size();
        }

        /**
         * Debug text that numbers the lanes from 1 and lists each event's title, start and end.
         */
        @Override
        public String toString()
        {
        	StringBuffer sb=new StringBuffer();
        	
        	sb.append("(");
        	
        	int i = 1;
        	for (List<ListItem> lane : lanes)
            {
        		sb.append("("+i++ + ",(");
        		
        		for (ListItem item : lane)
                {
                    sb.append("("+item.title+", "+item.getStartDateTime() + ", " + item.getEndDateTime()
                            + "), ");
                }
        		
        		sb.append(")");
            }
        	
            sb.append(")");
            
            return sb.toString();
        }
    }
    
    /**
     * Model of a month grid: its first day, the weeks given by buildMonthRange, and for each week
     * the lanes that put events in rows. maxLanes is the lane count of the deepest week, and
     * drawMonthView sizes its rows from it.
     */
    private static class MonthData
    {
        public LocalDateTime monthDate;
        public LocalDateTime startDate;
        public List<WeekLanes> weeks;
        public int maxLanes=1;

        /**
         * Sorts items in place with ListItem.EventDateComparator. Then, week by week, each item
         * that overlaps the week goes into the first lane with no conflict, and a new lane is
         * added when none fits. An event that crosses a week boundary is placed in every week it
         * touches, possibly in different lanes. Each item's end must not precede its start,
         * because Joda's Interval constructor throws in that case.
         */
        public MonthData(LocalDateTime month, int firstDayOfWeek, List<ListItem> items)
        {
            monthDate=month;
            DateCount dc= buildMonthRange(firstDayOfWeek, month);
            startDate=dc.date;
            int weeksInMonth = dc.count;
            weeks=new ArrayList<WeekLanes>();
            // Placement is first-fit, so this order decides which lane each event lands in.
            Collections.sort(items, new ListItem.EventDateComparator());

            for (int i = 0; i < weeksInMonth; i++)
            {
            	WeekLanes week=new WeekLanes();
            	weeks.add(week);
            	
            	LocalDateTime weekStart = startDate.plusWeeks(i);
            	LocalDateTime end = weekStart.plusWeeks(1);
                
                // Joda intervals are half-open, so the week covers weekStart up to but not
                // including the next week's start.
                Interval weekInterval=new Interval(weekStart.toDateTime(), end.toDateTime());

                for (ListItem item : items)
                {
                    Interval eventInterval = new Interval(item.getStartDateTime().toDateTime(), item.getEndDateTime().toDateTime());
                    
                    // overlap returns null when the intervals share no time. An event ending
                    // exactly at 00:00 of the week's first day is therefore skipped for that week.
                    if (eventInterval.overlap(weekInterval)==null)
                    {
                        continue;
                    }
                    boolean newLane = false;
                    for (List<ListItem> lane : week.lanes)
                    {
                        boolean hasConflict = false;
                        for (ListItem event : lane)
                        {
                            // compare whole days so events never share a lane cell
                            LocalDateTime start = event.getStartDateTime().withTime(0, 0, 0, 0);
                            LocalDateTime end2 = event.getEndDateTime();

                            // The lane's event is widened to whole days: the start moves to
                            // midnight, and an end that is not already midnight moves to the next
                            // midnight. Example: an existing 10:00 to 11:00 event on Monday blocks
                            // all of Monday, so a 15:00 Monday event cannot join its lane.
                            if (!end2.isEqual(end2.withTime(0, 0, 0, 0))) {
                                end2 = end2.plusDays(1).withTime(0, 0, 0, 0);
                            }
                            
                            Interval testInterval=new Interval(start.withTime(0,0,0,0).toDateTime(), end2.toDateTime());
                            // Only the event already in the lane is widened. The new item is
                            // tested with its exact start and end.
                            if (testInterval.overlaps(eventInterval))
                            {
                                hasConflict = true;
                                break;
                            }
                        }

                        if (!hasConflict)
                        {
                            lane.add(item);
                            newLane = true;
                            break;
                        }
                    }

                    // newLane is true once the item has joined an existing lane. When it is still
                    // false, a lane holding only this item is appended.
                    if (!newLane)
                    {
                        List<ListItem> lane=new ArrayList<ListItem>();
                        lane.add(item);
                        week.lanes.add(lane);
                    }
                }
            }

           // Each week has at least one lane, so maxLanes is never below 1.
           maxLanes = 1;
            for (WeekLanes week : weeks)
            {
                if (week.getLaneCount()> maxLanes)
                {
                	maxLanes = week.getLaneCount();
                }
            }
        }
        
        /**
         * Grid days: for example 6 weeks give 42.
         */
        public int getDaysCount()
        {
        	return getWeekCount() * 7;
        }
        
        /**
         * First day after the grid, exclusive: for example startDate plus 35 days for a 5-week
         * month.
         */
        public LocalDateTime getEndDate()
        {
         	return startDate.plusDays(getDaysCount());
         }
       
        public int getWeekCount()
        {
        	return weeks.size();
        }
        
        @Override
        public String toString()
        {
        	StringBuffer sb=new StringBuffer();
        	sb.append("(");
        	
        	sb.append("_Month = " + monthDate + ", _StartDate = " + startDate + ", endDate = " + getEndDate());
        
        	for (WeekLanes week : weeks)
            {
            	sb.append(week.toString());
            	sb.append(",");
            }
        	sb.append(")");
        	
        	return sb.toString();
        }
    }
    
    /**
     * Day that drives the month view, the title and the cache lookups in refreshView and
     * fillAgenda; kept at midnight by the setters.
     */
    LocalDateTime currentDate;
    /**
     * First day of the week shown in week mode and in the spinner's week label.
     */
    LocalDateTime weekStartDate;
    /**
     * Day shown in day mode; it also seeds selectedDate for the agenda.
     */
    LocalDateTime dayDate;
    /**
     * 1 day, 2 week, 3 month, 4 agenda, 5 search results; refreshView and onDateSelected switch on
     * it.
     */
    int calendarMode;
    /**
     * Uris from the "CopyToUri" argument, handed to new events created in copy mode (mode 1).
     */
    private ArrayList<Uri> copyUris=null;

    /**
     * Sets up agendaList for the current view. The header and footer rows each carry a More button
     * that steps the agenda back or forward, and any old adapter is dropped. It also clears
     * _AgendaAdapter and both agenda month bounds, so the next fillAgenda builds a fresh adapter.
     */
    private void _InitAgendaView()
	{
		agendaList.setSelector(R.drawable.list_selector);
		
		registerForContextMenu(agendaList);
		
		if (agendaList.getAdapter() != null)
		{
			// Header and footer views are added just below. ListView on older platform versions
			// accepts them only while no adapter is set.
			agendaList.setAdapter(null);
		}
		
		View header=View.inflate(getActivity(), R.layout.footer_view, null);
        // Passing false makes the header unselectable. Because a header exists, every adapter row
        // sits one list position lower.
        agendaList.addHeaderView(header, null, false);
        View footer=View.inflate(getActivity(), R.layout.footer_view, null);
        agendaList.addFooterView(footer, null, false);

        prevEventsButton=(Button)header.findViewById(R.id.btnMore);            
        prevEventsButton.setVisibility(View.VISIBLE);
        prevEventsButton.setOnClickListener(new PreviousMonthClickListener(this));
        
        nextEventsButton=(Button)footer.findViewById(R.id.btnMore);            
        nextEventsButton.setVisibility(View.VISIBLE);
        nextEventsButton.setOnClickListener(new NextMonthClickListener(this));
        agendaList.setOnItemClickListener(new AgendaItemClickListener(this));
        
        // The agenda highlights and scrolls to the day that day mode was showing.
        selectedDate=dayDate;
        _AgendaAdapter=null;
        firstAgendaMonth=null;
        lastAgendaMonth=null;
        if (_AgendaAdapter != null)
        {
        	LocalDateTime startTime=((new LocalDateTime()).withTime(0, 0, 0, 0));
        	
        	int showItemPosition=getAgendaPosition( selectedDate);
        	DeferredSelectionCopy selection=new DeferredSelectionCopy(this, showItemPosition);
        	
        	agendaList.post(selection);
        }
	}
	
    /**
     * Day highlighted by EventListAdapter and used as the scroll target in fillAgenda.
     */
    LocalDateTime selectedDate;
    private int currentView=0;
    /**
     * Content types of the list, set by onListLoaded; null until the list load succeeds.
     */
    ArrayList<ContentType> contentTypes=null;
    /**
     * Running SyncTask, or null. onTaskFinished clears it, and loadEvents starts a download only
     * while it is null.
     */
    SyncTask loadTask=null;
    
    SiteConnection site;
    String siteUrl;
    ListInfo spList;
    /**
     * Views of the list, from onListLoaded; selectDefaultList picks one of them into selectedList.
     */
    private List<ViewInfo> listSources;
	private ArrayAdapter<String> viewSpinnerAdapter;
	private Spinner viewSpinner;
    ListView agendaList;
    private ListView searchList;
    List<SearchResultItem> searchResults;
    private SearchResultAdapter searchAdapter;
    private ViewFlipper viewFlipper;
	/**
	 * View id from the launch arguments; when it is not empty it takes priority over the stored
	 * view id.
	 */
	private String bookmarkViewId;
	/**
	 * 0 is normal browsing; 1 is copy mode, which shows only "Copy Here" and "Cancel" menu items.
	 */
	private int mode;
	/**
	 * View passed to every event download; it changes through the view picker.
	 */
	ViewInfo selectedList;
    
    private boolean pendingFlag=false;

    /**
     * Earliest date whose month has been added to the agenda adapter. It is null together with
     * lastAgendaMonth while no agenda adapter exists.
     */
    LocalDateTime firstAgendaMonth;
    /**
     * Latest date whose month has been added to the agenda adapter.
     */
    LocalDateTime lastAgendaMonth;

    private AgendaAdapter _AgendaAdapter;

 	private Button nextEventsButton;
 	private Button prevEventsButton;
 	
	private int textHeight;
	
    /**
     * Offset passed to SearchTask. It starts at 1 and grows by the number of results each time,
     * and only a value of 1 clears the earlier results.
     */
    int searchPage = 1;
  
    /**
     * Maps the stored first-day name to a Joda constant: Sunday 7, Monday 1, Saturday 6. A missing
     * or unknown value gives Sunday. The names compared here are the choice keys offered by
     * showFirstDayPicker.
     */
    private int firstDayOfWeek() {
	    SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getActivity());
	    String firstDayOfWeekString= prefs.getString("SET_CALENDAR_FIRST_DAY_OF_WEEK", "Sunday");
  
        int day = DateTimeConstants.SUNDAY;
        if (org.apache.commons.lang3.StringUtils.equals(firstDayOfWeekString,"Sunday")){
            day = DateTimeConstants.SUNDAY;
        }else if (org.apache.commons.lang3.StringUtils.equals(firstDayOfWeekString,"Monday")){
            day = DateTimeConstants.MONDAY;
        }else if (org.apache.commons.lang3.StringUtils.equals(firstDayOfWeekString, "Saturday")){
            day = DateTimeConstants.SATURDAY;
        }

        return day;
    }

    /**
     * Chooses selectedList: first the view whose name equals the bookmark view id or the stored
     * view id, otherwise a view flagged as default (the last such one wins). If neither exists,
     * selectedList stays null. When listSources is null or empty, selectedList is left unchanged.
     */
    private void selectDefaultList()
    {
    	if (listSources!=null && listSources.size()!=0)
    	{
    		String viewId = !org.apache.commons.lang3.StringUtils.isEmpty(bookmarkViewId) ? bookmarkViewId : ListTable.getInstance().getViewId(site.id, spList.rootFolder);
    		
    		ViewInfo defaultView=null;
    		selectedList=null;
    		for (ViewInfo listSource : listSources)
    		{
    			if (org.apache.commons.lang3.StringUtils.equals(listSource.name, viewId))
    			{
    				selectedList=listSource;
    			}
    			if (listSource.isDefault)
    			{
    				defaultView=listSource;
    			}
    		}
    		
    		if (selectedList==null)
    		{
    			selectedList=defaultView;
    		}
    	}
    }

    /**
     * Offers the views by display name and preselects the current one. The chosen display name
     * comes back to onConfirmed with request code 29, which matches it by display name again.
     * selectedList must be non-null whenever views exist, since its name is read for every row. No
     * dialog opens when there are no views.
     */
    private void showViewPicker()
    {
    	ArrayList<ChoiceItemsDialogFragment.ChoiceItem> choices=new ArrayList<ChoiceItemsDialogFragment.ChoiceItem>();
    	ArrayList<StringPairParcelable> selections=new ArrayList<StringPairParcelable>();
    	
    	if (listSources!=null && listSources.size()>0)
    	{
    		for (ViewInfo listSource : listSources)
    		{
    			choices.add(new ChoiceItemsDialogFragment.ChoiceItem(listSource.displayName));
    			if (org.apache.commons.lang3.StringUtils.equals(selectedList.name, listSource.name))
    			{
    				selections.add(new StringPairParcelable(listSource.displayName));
    			}
    		}
    		
    		Bundle paramBundle=new Bundle();
    		Bundle args=new Bundle();
    		args.putBundle("params", paramBundle);
    		args.putInt("selection_mode", ChoiceItemsDialogFragment.SINGLE_CHOICE);
    		args.putBoolean("fill_in_choice", false);
    		args.putParcelableArrayList("selection", selections);
    		args.putString("title", getString(R.string.pick_view));
    		args.putParcelableArrayList("choices", choices);
    		// Dialog id 29 and request code 29 are the same number; createDialog and onConfirmed
    		// both branch on it.
    		createDialog(29, args, 29);
    	}
    }
    
    @Override
    public String getTitle()
    {   
    	return spList.title;
    }
    
    /**
     * The spinner sits in the activity's layout and its listener holds this fragment, so the
     * listener is removed when the fragment goes away.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		viewSpinner.setOnItemSelectedListener(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
    
	@Override
	public String getSubtitle()
	{
		return "";
	}
    
    /**
     * Item ids 7 (edit), 8 (view) and 4 (delete) are the ids onContextItemSelected switches on.
     * Delete is offered only while the agenda, flipper child 1, is showing, and not for search
     * results. pageIndex is used as the group id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    							ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		int modeEdit=7;
		int modeView=8;
		int modeDelete=4;
		
		MenuItem menuItem=menu.add(pageIndex,modeEdit , 0, getString(R.string.edit));
		menuItem=menu.add(pageIndex,modeView , 0, getString(R.string.view));
		
		if (viewFlipper.getDisplayedChild()==1)
		{
			menuItem=menu.add(pageIndex,modeDelete , 0, getString(R.string.delete));
		}
	}
	
	/**
	 * Hides the title and uses the activity's spin_calendar_view spinner as the mode picker. The
	 * spinner and its adapter are built only on the first call, and later calls just show it
	 * again. updateViewSpinner later replaces these plain labels with dated ones in the same
	 * order.
	 */
	@Override
	public void hideActionBarControls()
    {
    	ActionBar ab=((AppCompatActivity)getActivity()).getSupportActionBar();
		
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowCustomEnabled(false);
		if (viewSpinner==null)
		{
			List<String> monthModes=new ArrayList<String>();
			monthModes.add("Month");
			monthModes.add("Week");
			monthModes.add("Day");
			monthModes.add("Agenda");
			viewSpinnerAdapter = new ArrayAdapter<String>(ab.getThemedContext(), android.R.layout.simple_spinner_item, monthModes);
		
			viewSpinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		
			viewSpinner=(Spinner)getActivity().findViewById(R.id.spin_calendar_view);
			viewSpinner.setVisibility(View.VISIBLE);
		
			viewSpinner.setOnItemSelectedListener(new ModeSpinnerListener(this));
		
			viewSpinner.setAdapter(viewSpinnerAdapter);		
		} else{
			viewSpinner.setVisibility(View.VISIBLE);
		}
		View nav=getActivity().findViewById(R.id.calendar_nav);
		if (nav!=null)
			nav.setVisibility(View.VISIBLE);
    }
	
	public void showMonthMode()
	{
		// Mode 3 is the month grid.
		calendarMode=3;
		refreshView();
	}
	
    /**
     * Builds a single-choice dialog whose keys are the English names firstDayOfWeek parses and
     * whose labels are the locale's weekday names from DateFormatSymbols, indexed by the Calendar
     * constants. The stored value is preselected. The answer returns to onConfirmed with request
     * code 39.
     */
    public void showFirstDayPicker()
    {
    	ArrayList<ChoiceItemsDialogFragment.ChoiceItem> listWroking=new ArrayList<ChoiceItemsDialogFragment.ChoiceItem>();
    	 
    	DateFormatSymbols dfs = DateFormatSymbols.getInstance();
    	String[] days = dfs.getWeekdays();
    	
    	CharSequence[] daysOfWeek=new CharSequence[3];
    	daysOfWeek[0]=days[Calendar.SUNDAY];
    	daysOfWeek[1]=days[Calendar.MONDAY];
    	daysOfWeek[2]=days[Calendar.SATURDAY];
    	listWroking.add(new ChoiceItemsDialogFragment.ChoiceItem("Sunday", days[Calendar.SUNDAY]));
    	listWroking.add(new ChoiceItemsDialogFragment.ChoiceItem("Monday", days[Calendar.MONDAY]));
    	listWroking.add(new ChoiceItemsDialogFragment.ChoiceItem("Saturday", days[Calendar.SATURDAY]));
    	
    	SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
	    String firstDayOfWeek= prefs.getString("SET_CALENDAR_FIRST_DAY_OF_WEEK", "Sunday");
     
    	ArrayList<StringPairParcelable> selections=new ArrayList<StringPairParcelable>();
    	
    	if (org.apache.commons.lang3.StringUtils.equals(firstDayOfWeek,"Sunday")){
    		selections.add(new StringPairParcelable(firstDayOfWeek,days[Calendar.SUNDAY]));
    	}else if (org.apache.commons.lang3.StringUtils.equals(firstDayOfWeek,"Monday")){
        	selections.add(new StringPairParcelable(firstDayOfWeek,days[Calendar.MONDAY]));
    	} else if (org.apache.commons.lang3.StringUtils.equals(firstDayOfWeek, "Saturday")){
        	selections.add(new StringPairParcelable(firstDayOfWeek,days[Calendar.SATURDAY]));
    	}
    	
    	Bundle paramBundle=new Bundle();
    	Bundle args=new Bundle();
    	    	
    	args.putBundle("params", paramBundle);
    	
    	args.putString("title", getString(R.string.first_day_of_week));
    	args.putInt("selection_mode", ChoiceItemsDialogFragment.SINGLE_CHOICE);
    	
    	args.putBoolean("fill_in_choice", false);
    	
		args.putParcelableArrayList("choices", listWroking);
	
    	args.putParcelableArrayList("selection", selections);
    
    	createDialog(39, args, 39);
    }
	
	/**
	 * In mode 0 this handles the normal menu. In mode 1 only the two items added by
	 * onCreateOptionsMenu exist: 0 finishes the activity, and 1 creates a new event carrying
	 * copyUris. With exactly one content type the form opens directly; with more, a picker asks
	 * first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (mode==0)
		{
			switch (item.getItemId()) {
			
				case R.id.add:
					// contentTypes is filled by onListLoaded, so this branch relies on the list
					// load having finished.
					if (contentTypes.size()==1)
					{
						LocalDateTime today=this.defaultEventDate();
						
						this.openNewEvent(contentTypes.get(0).contentTypeId, today, false, null);
					} else{
						this.showContentTypePicker(contentTypes, null);
					}
					return true;
			
				case R.id.manage_synced_calendar:
					this.openSyncManager();
					return true;
			
				case R.id.refresh:
					// true purges the stored list data, moves back to today and reloads the list
					// metadata as well as the events.
					reloadEvents(true);
					return true;
			
				case R.id.settings:
					showFirstDayPicker();
					return true;
			
				case R.id.view:
					this.showViewPicker();
					return true;
			
				default:
					return super.onOptionsItemSelected(item);
			}
		} else if (mode==1)
		{
			switch (item.getItemId())
			{
				case 0:
					getActivity().finish();
					break;
				case 1:
					try {
						// Only the content types getVisibleFields returns are offered; with none,
						// nothing opens.
						ArrayList<ContentType> listContentTypes= DocumentUtils.getVisibleFields(contentTypes);
						
						if (listContentTypes.size()==0)
						{
							return true;
						}
						
						if (listContentTypes.size()==1)
						{
							LocalDateTime today=defaultEventDate();
						 
							this.openNewEvent(listContentTypes.get(0).contentTypeId, today, false, copyUris);
						} else{
							this.showContentTypePicker(listContentTypes, copyUris);
						}
					} catch(Exception ex)
					{
						ex.printStackTrace();
						this.showMessageDialog(null, ex.getMessage());
					}
					break;
			}
		}
		 return true;
	}
	
	/**
	 * Reads the launch arguments and places the calendar on today: dayDate and currentDate at
	 * midnight, and weekStartDate at the week that holds today. calendarMode defaults to 3, the
	 * month grid. When the feature flag is on and the fragment is not being restored, the list is
	 * added once to the recent-items bookmark root.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.firstLoad=true;
		
		 Bundle bundle=getArguments();
	
		 this.mode=bundle.getInt("mode"); 
		 
		 copyUris=bundle.getParcelableArrayList("CopyToUri");
		 
	    site = bundle.getParcelable("Site");
	    siteUrl=bundle.getString("SiteUrl");
	    spList = bundle.getParcelable("SPList");
	    
	    calendarMode=bundle.getInt("CalendarMode", 3);

	    int firstDayOfWeek=firstDayOfWeek();
	    
	     _EventCache=new EventCache(firstDayOfWeek);
	     dayDate =  (new LocalDateTime()).withTime(0, 0, 0, 0);
		 currentDate = FileUtils.truncateToDay(dayDate);
		
		 weekStartDate=getFirstWeekStart( currentDate);
		 
		bookmarkViewId = bundle.getString("bookmark_view_id");
		if (MyApp.isFeatureEnabled()) {
			bookmarkViewId = bundle.getString("bookmark_view_id");
			if (savedInstanceState == null) {
				RootNodeProvider rnp=
						new RootNodeProvider(MyApp.getAppContext(), RootNodeProvider.RootType.RECENT);
				ListBookmark listBookmark = new ListBookmark(0, this.spList.title, "", site.id, siteUrl, spList.rootFolder, spList.templateId, null, "", -1, 0);
				rnp.getRoot().addRecentChild(listBookmark);
			}
		}		 
	}

	/**
	 * Returns the start of the week grid for the month of the given date. Only when that month is
	 * the current one is the result moved toward today. Example: the first matching weekday is the
	 * 3rd and today is the 16th; the loop moves 3, 10, 17 and stops because the 16th is not after
	 * the 17th, then steps back to the 10th. For any other month the first matching weekday is
	 * returned unchanged.
	 */
	private LocalDateTime getFirstWeekStart(LocalDateTime today) 
	{
		LocalDateTime today2 = (new LocalDateTime()).withTime(0, 0, 0, 0);
		
		LocalDateTime startDate2 = FileUtils.getNthDayOfWeekInMonth(1, firstDayOfWeek(), today.getMonthOfYear(), today.getYear());
		
		  if ((today.getMonthOfYear()==today2.getMonthOfYear()) && (today.getYear()==today2.getYear()))
		    {
		    	// step forward to the week that contains today
		    	if (!today2.isBefore(startDate2) )
		    	{
		            int weeks2Show=0;
		            // The counter caps the walk at eight weekly steps.
		            while (today2.isAfter(startDate2))
		            {
		                startDate2=startDate2.plusWeeks(1);
		                
		                if (weeks2Show++>6)
		                {
		                    break;
		                }
		            }

		            // The loop stops on the first week start not before today, so one week back is
		            // the start of the week that holds today.
		            return startDate2.minusWeeks(1);
		    	}
		    	else
		    	{
		        	// Today falls before the month's first matching weekday, so the week holding
		        	// today starts one week earlier, in the previous month.
		        	startDate2 = startDate2.minusWeeks(1);
		    	}
		    }
			return startDate2;
	}
	
	/**
	 * Start time offered to a new event: FileUtils.addHours applied to the current moment with 1.
	 */
	private LocalDateTime defaultEventDate() {
		LocalDateTime today = (new LocalDateTime());
		  if (currentDate.getYear()!=today.getYear() || currentDate.getMonthOfYear()!=today.getMonthOfYear())
		    {
		    } else if (currentDate.isAfter(today)){
		    }else
		    {
		        if (today.getHourOfDay() > 16 )
		        {
		        }
		    }
		  LocalDateTime plusHours = FileUtils.addHours(today, 1);
		
		return plusHours;
	}
	
	/**
	 * Measures the screen, wires the navigation arrows and the agenda, and on the first call
	 * starts the list-metadata load (task type 32, handled by onListLoaded). Later calls, when the
	 * view is rebuilt without a new onCreate, reuse the caches and search results and simply
	 * redraw.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getActivity().setTitle(spList.title);
	
		registerForContextMenu(searchList);
		setHasOptionsMenu(true);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();	
		display.getSize(size);
		
         int width = size.x;
         screenHeight = size.y;
		
		float f = getResources().getDisplayMetrics().density;	
		
		float screenDPIX=width/f;
		float dpiHeight=screenHeight/f;
	
		// Tablet means at least 600 by 960 dp. Example: 1200 by 1920 px at density 2 is 600 by 960
		// dp, so it counts as a tablet, which gives two rows per month event and longer am/pm
		// suffixes.
		if (screenDPIX>=600 && dpiHeight>=960)	
		{
			isTablet=true;
		} 

		// 50 dp in pixels: for example 150 px at density 3.
		timeColumnWidth=(int)(f * 50);
        screenWidth = width;
        
        ImageButton ib=(ImageButton)getActivity().findViewById(R.id.previous);
        // The arrows exist only in some activity layouts; when "previous" is present, "next" is
        // taken to be present too.
        if (ib!=null)
        {
	        ib.setOnClickListener(new PreviousNavListener(this));
	        
	        ib=(ImageButton)getActivity().findViewById(R.id.next);
	        ib.setOnClickListener(new NextNavListener(this));
        }
		
		// Runs before any load so that fillAgenda later finds the header and footer buttons in
		// place.
		_InitAgendaView();
				
		if (firstLoad)
		{
			firstLoad=false;
			dayLanesByDay=new HashMap<LocalDateTime,DayLanes>();
			dayEvents=new HashMap<LocalDateTime,List<List<ListItem>>>();
			loadedDays=new HashMap<LocalDateTime,Object>();
			this.loadTask=new SyncTask(32, this, new ListLoadTask(site, siteUrl, spList.rootFolder, MyApp.useCache));
			loadTask.execute();
			searchResults=new ArrayList<SearchResultItem>();
			
			searchAdapter = new SearchResultAdapter(getActivity(), R.layout.doclib_searchresult_row, searchResults);
			searchList.setAdapter(searchAdapter);
		}
		else
		{
			searchList.setAdapter(searchAdapter);
			
			this.refreshView();
		}
	}

	/**
	 * Dialogs are tagged with their id as a string, the same tag createDialog uses.
	 * dismissAllowingStateLoss also works after the activity has saved its state, for example when
	 * a task finishes while the screen is stopped.
	 */
	@Override
	public void dismissFragment(int id) {
		String tag=Integer.toString(id);
		FragmentManager fm=getFragmentManager();
		
		if (fm!=null)
		{
			DialogFragment fragment=(DialogFragment)fm.findFragmentByTag(tag);
		
			if (fragment!=null)
				fragment.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * Child 0 is the calendar grid, 1 the agenda, 2 the search results.
	 */
	private void setCurrentView(int index)
	{
		viewFlipper.setDisplayedChild(index);
		currentView=index;
	}
  
	/**
	 * Returns the grid's first day and its week count for the month. If the first matching weekday
	 * is not the 1st, the grid starts a week earlier so that the 1st is included. Example for a
	 * 31-day month: a start 6 days before the 1st plus 34 days lands on the 29th, before the 31st,
	 * so 6 weeks are used. A start 3 days before lands on the 1st of the next month, so 5 weeks
	 * are used.
	 */
	public static DateCount buildMonthRange(int firstDayOfWeek, LocalDateTime monthDate)
    {
        LocalDateTime _StartDate=FileUtils.getNthDayOfWeekInMonth(1, firstDayOfWeek, monthDate.getMonthOfYear(), monthDate.getYear());
        
        if(_StartDate.getDayOfMonth() != 1)
        {
        	_StartDate=_StartDate.minusWeeks(1);	
        }
        
        LocalDateTime zero = FileUtils.monthStart(monthDate);
        // Weeks shown: 6 when the start plus 34 days still falls before the month's last day,
        // otherwise 5.
        int weeksInMonth = _StartDate.plusWeeks(5).plusDays(-1).isBefore(zero.plusMonths(1).minusDays(1)) ? 6 : 5;
       
        DateCount dc=new DateCount(_StartDate, weeksInMonth);
        return dc;
    }	

	/**
	 * Steps back one day at a time until the weekday equals the preferred first day. Joda numbers
	 * days 1 (Monday) to 7 (Sunday), the same constants firstDayOfWeek returns, so a match always
	 * comes within six steps. Example: a Wednesday with Monday as first day takes two steps.
	 */
	private LocalDateTime snapToFirstDayOfWeek(LocalDateTime date)
	{
		   LocalDateTime time = date;
		   int firstDayOfWeek = firstDayOfWeek();
		    
			int i=0;
		    while (time.getDayOfWeek()!=firstDayOfWeek && i < 7)
		    {
		        time = time.minusDays(1);
		        i++;
		    }

		    return time;
	}
    
    /**
     * Used by month-mode selection. dayDate becomes today when the date is in the current month,
     * and otherwise the date itself.
     */
    private void setDay(LocalDateTime time)
    {
         currentDate=time;
         weekStartDate=getFirstWeekStart(time);
         dayDate = clampToToday(time);
    }
    
   	/**
   	 * Expects a week's first day. dayDate becomes today when today is on or after that day and no
   	 * more than seven days later. Example: a week starting the 10th with today the 13th gives the
   	 * 13th; a future week keeps its own first day.
   	 */
   	final void setWeekDate(LocalDateTime date)
    {
        currentDate=FileUtils.truncateToDay(date);
         weekStartDate=date;
         LocalDateTime today =snapToToday(date);
         dayDate = today;
    }
   	
    /**
     * Used by day-mode selection. dayDate takes the given value without truncation, while
     * currentDate is truncated to the day.
     */
    final void setMonthDate(LocalDateTime monthDate) 
    {
        currentDate=FileUtils.truncateToDay(monthDate);
        
        weekStartDate=getMonthWeekStart(monthDate);

        this.dayDate=monthDate;
    }
	
	/**
	 * Same stepping as getFirstWeekStart, but measured against the given date instead of today.
	 * Example: the first matching weekday is the 3rd. The 1st is before it, so the result is one
	 * week before the 3rd. For the 20th the walk goes 3, 10, 17, 24 and returns the 17th.
	 */
	private LocalDateTime getMonthWeekStart(LocalDateTime date)
	{
		LocalDateTime gridStartOfMonth = FileUtils.truncateToDay(date);
		gridStartOfMonth = FileUtils.getNthDayOfWeekInMonth(1,firstDayOfWeek(), gridStartOfMonth.getMonthOfYear(), gridStartOfMonth.getYear());
		
		if (date.isBefore(gridStartOfMonth))
		{
			return gridStartOfMonth.minusWeeks(1);
		}

		 int weeks2Show=0;
         while (date.isAfter(gridStartOfMonth))
         {
        	 gridStartOfMonth=gridStartOfMonth.plusWeeks(1);
             if (weeks2Show++>6)
             {
                  break;
             }
         }

         gridStartOfMonth = gridStartOfMonth.minusWeeks(1);
         return gridStartOfMonth;
	}
	
	/**
	 * Returns today when today lies between time and seven days after it; otherwise time
	 * unchanged. The one-minute margins make both ends inclusive at midnight.
	 */
	private LocalDateTime snapToToday(LocalDateTime time)
    {
        LocalDateTime today = (new LocalDateTime()).withTime(0, 0, 0, 0);
        int daysOfWeek=7;
        if (today.plusMinutes(1).isAfter(time) && today.minusMinutes(1).isBefore(time.plusDays(daysOfWeek)))
        {
            return today;
        }

        return time;
    }
    
	/**
	 * The four mode icons exist only in layouts that have img_month; when it is present, the other
	 * three are taken to be present too. The list and flipper references found here are used by
	 * every later draw.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		 View rootView = inflater.inflate(R.layout.calendar_week, container, false);
		 
		 ImageView imgMonth = (ImageView) rootView.findViewById(R.id.img_month);
		 
		 if (imgMonth!=null)
		 {
			 imgMonth.setOnClickListener(new MonthModeClickListener(this));
			 
			 ImageView imgWeek = (ImageView) rootView.findViewById(R.id.img_week);
			 imgWeek.setOnClickListener(new CalendarModeClickListener(this));
			
			 ImageView imgDay = (ImageView) rootView.findViewById(R.id.img_day);
			 imgDay.setOnClickListener(new ButtonClickListener(this));
		
			 ImageView imgAgenda = (ImageView) rootView.findViewById(R.id.img_agenda);
			 imgAgenda.setOnClickListener(new AgendaModeClickListener(this));
		 }
		 agendaList =  (ListView) rootView.findViewById(R.id.agenda_list);
		 searchList = (ListView)rootView.findViewById(R.id.list2);
		 searchList.setOnItemClickListener(new ItemClickListener(this));	

		 ImageButton btnCloseSearch=(ImageButton)rootView.findViewById(R.id.btnCloseSearch);
		 btnCloseSearch.setOnClickListener(new CloseSearchClickListener(this));
		 
		 viewFlipper = (ViewFlipper) rootView.findViewById(R.id.ViewFlipper1);
		 
		 return rootView;
	}

	/**
	 * Posted so the selection runs after the list has handled the current changes; it would
	 * otherwise act on the old row layout.
	 */
	private void scrollAgendaTo(LocalDateTime key) 
	{
    	int showItemPosition=getAgendaPosition(key);
    	DeferredSelection selection=new DeferredSelection(this, showItemPosition);
		
		agendaList.post(selection);
	}

	/**
	 * Fills the header grid for the time view. Column 0 stays empty above the hour labels, and
	 * each day gets an equal share of the rest. Example: 1080 px width, a 150 px time column and 7
	 * days give 132 px per day. A single day shows the full weekday name; several days show the
	 * short name and the day of month.
	 */
	private void drawDayHeaders(LocalDateTime dayDate9, int days) 
	{
		int availableWidth=screenWidth-timeColumnWidth;
		int columnWidth=availableWidth / days;
		
		 GridLayout gl=(GridLayout)getView().findViewById(R.id.gridCalendarHeader);
		 gl.removeAllViews();
		 
		 gl.setUseDefaultMargins(false);
		 
		 gl.setColumnCount(days+1);
			  
		 LocalDateTime currentDay = dayDate9;
		 
		 for (int i=0;i<days;i++)
		 {
			 TextView textView=new TextView(getActivity());
			 textView.setTextSize(12);
			 textView.setTypeface(null, Typeface.BOLD);
			 textView.setGravity(Gravity.CENTER);

			String text;
			if (days == 1){
				text = currentDay.toString("EEEE");
			}else{
			text=currentDay.toString("E");
			text += "\n" + currentDay.getDayOfMonth();
			}
		 	textView.setText(text);

	        textView.setWidth(columnWidth);
	     
	     Spec rowSpec=GridLayout.spec(0);
	     Spec  columnSpec9=GridLayout.spec(i+1);
	     GridLayout.LayoutParams params99=new GridLayout.LayoutParams(rowSpec, columnSpec9);
	     
	     gl.addView(textView, params99);
		     
		     currentDay = currentDay.plusDays(1);
	 }
	}

	public void buildMonthData(LocalDateTime monthDate)
    {
		// Loads from a week before the first of the month to six weeks and a day after, 43 days,
		// enough for a 6-week grid.
		LocalDateTime start = FileUtils.monthStart(monthDate).minusWeeks(1);

		LocalDateTime endDate = start.plusWeeks(6).plusDays(1);
		List<ListItem> itemsBetween= _EventCache.getEventsBetween(start, endDate);
		// MonthData keeps only items that overlap one of the grid's weeks, so the wider window
		// costs nothing in layout.
		monthData=new MonthData(monthDate, firstDayOfWeek(), itemsBetween);
    }
	
	/**
	 * Draws the month grid in layers: spacer views that fix row heights, a background cell per
	 * day, the day numbers, then the event labels. Views added later draw over earlier ones in the
	 * same cells. monthData must already be built for currentDate, which refreshView does just
	 * before calling this.
	 */
	private void drawMonthView()
	{
		if (isTablet)
		{
			rowsPerEvent=2;
			this.smallTextSize=12;
		}
		else
		{
			rowsPerEvent=1;
			this.smallTextSize=12; 
		}
		
		// Measuring "ABC" with no limits gives the height of one line, first at the large size for
		// date rows and then at the small size for lane rows.
		TextView textView=new TextView(getActivity());
		textView.setSingleLine(true);
		textView.setText("ABC");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.largeTextSize);
		
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
		textView.measure(widthMeasureSpec,heightMeasureSpec);
		textHeight=textView.getMeasuredHeight();
		
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.smallTextSize);
		textView.measure(widthMeasureSpec,heightMeasureSpec);
		rowHeight=textView.getMeasuredHeight();
		
		LocalDateTime today=(new LocalDateTime());
		  
		this.laneCount=1;
		
		drawWeekHeader();
		
		 View rootView=getView();

		 int days=7* laneCount;
		 
		 // At least four lane rows per week, or more when a week has more lanes, times
		 // rowsPerEvent. Example: 3 lanes on a tablet give 4 times 2, which is 8.
		 maxRows=4;
		 if (monthData.maxLanes > maxRows)
		 {
			 maxRows = monthData.maxLanes;
		 }
		 
		 maxRows*=rowsPerEvent;
		
		 // Pixel height the weeks would take at the current row count.
		 int rowCount= monthData.getWeekCount() * (textHeight + ((maxRows) * rowHeight));
		
		 // stretch the lanes to fill the screen height
		 if (rowCount < screenHeight)
		  {
			 // Example: screenHeight 1920, 5 weeks, textHeight 50, rowHeight 40 give (1920 minus
			 // 250) divided by 40, which is 41, then divided by 5, which is 8 rows per week.
			 maxRows = (screenHeight -  (monthData.getWeekCount()*textHeight)) / rowHeight / monthData.getWeekCount();
		  }
		 
		 int columnWidth=screenWidth / days;

		 // Each week takes one date row plus maxRows lane rows; 5 weeks with 8 lanes give 45 rows.
		 int rows=monthData.getWeekCount() * (maxRows + 1);
			
		 GridLayout gl=(GridLayout)rootView.findViewById(R.id.gridCalendar);
		 gl.removeAllViews();
		 
		 gl.setUseDefaultMargins(false);
		 
		 gl.setColumnCount(days+1);
		 
		 for(int row=0;row < rows;row++)
		 {
			 for(int col=0;col < days;col++)
			 {
				 // Only the first row and the first column get spacer views. Their fixed heights
				 // and widths set the track sizes that the spanning cells below rely on.
				 if (row==0 || col == 0)	
				 {
					 TextView dayLabel =new TextView(getActivity());
			 
					 // Rows at multiples of maxRows plus 1 are date rows and take textHeight; all
					 // other rows are lane rows.
					 if (row % (maxRows + 1)==0)
					 {
						 dayLabel.setHeight(textHeight);
					 }
					 else 
					 {
						 dayLabel.setHeight(this.rowHeight);
					 }
		 
				     dayLabel.setWidth(columnWidth);
		         
				     Spec  rowSpec9=GridLayout.spec(row);
				     Spec columnSpec9=GridLayout.spec(col);
				     
				     gl.addView(dayLabel, new GridLayout.LayoutParams(rowSpec9, columnSpec9));
				 }
			 }
		 }
				 
		 LocalDateTime currentDay = monthData.startDate;
		 int cellHeight=rowHeight * maxRows+ textHeight;
		 			 
		 // One background per day, spanning its date row and lane rows. The day is stored as the
		 // tag, which the click listeners read.
		 for(int row=0;row < rows; row += (1+ maxRows))
		 {
			 for(int col=0;col < days;col+=laneCount)
			 {
				Spec  rowSpec9=GridLayout.spec(row, (1 + maxRows));
				Spec columnSpec9=GridLayout.spec(col, laneCount);
				     
				TextView dayLayout = new TextView(getActivity());
				dayLayout.setWidth(laneCount * columnWidth);
				dayLayout.setHeight(cellHeight );
					
				// Today is shaded specially, days of the shown month get a plain border, and days
				// spilling in from nearby months are shaded.
				if (currentDay.toLocalDate().equals(today.toLocalDate()))
				{
					dayLayout.setBackgroundResource(R.drawable.border_left_top_shaded_today);
				}
				else if (currentDay.getMonthOfYear()==currentDate.getMonthOfYear())
				{
					dayLayout.setBackgroundResource(R.drawable.border_left_top);
				}
				else 
				{
					dayLayout.setBackgroundResource(R.drawable.border_left_top_shaded);
				}
					 
				dayLayout.setTag(currentDay);
					
				// Tapping a day is enabled only on phones; on tablets each event label takes its
				// own clicks further below.
				if (rowsPerEvent==1)
					dayLayout.setOnClickListener(new DayClickListener(this));
				
				dayLayout.setOnLongClickListener(new DayLongClickListener(this));
					 
				gl.addView(dayLayout, new GridLayout.LayoutParams(rowSpec9, columnSpec9));
					
				currentDay = currentDay.plusDays(1);
			 }
		 }

		currentDay = monthData.startDate;
		int rowSpan = maxRows + 1;
		
		for (int dayIdx = 0; dayIdx < monthData.getDaysCount(); dayIdx++)
		{
			TextView dayLabel = new TextView(getActivity());
			 
			dayLabel.setPadding(2, 0, 0, 0);
			dayLabel.setText(String.valueOf(currentDay.getDayOfMonth()));
			dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.smallTextSize);

			// Example with rowSpan 9: day index 9 goes to row 9 divided by 7, times 9, which is 9,
			// and column 9 modulo 7, which is 2.
			int row = dayIdx / 7 * rowSpan;
			int col = dayIdx % 7;
			Spec rowSpec10=GridLayout.spec(row, rowSpan, GridLayout.FILL);
			Spec columnSpec10=GridLayout.spec(col, 1, GridLayout.FILL);

			gl.addView(dayLabel, new GridLayout.LayoutParams(rowSpec10, columnSpec10));
			int nextCol = (col + 1) % 7;
		
			currentDay = currentDay.plusDays(1);
		}
		
		LocalDateTime weekStart=monthData.startDate;
		 
		  // Lanes are drawn in order, so lane n of week w sits at the same rows in every day of
		  // that week.
		  for(int weekIdx=0;  weekIdx < monthData.getWeekCount(); weekIdx+=1, weekStart = weekStart.plusWeeks(1))
          {
		  	WeekLanes lanes = monthData.weeks.get(weekIdx);
		  	
		  	int laneIdx=0;
		  	
		  	 Interval weekInterval=new Interval(weekStart.toDateTime(),weekStart.plusWeeks(1).toDateTime());
		  	 
		  	for (List<ListItem> lane : lanes.lanes)
		  	{
		  		laneIdx++;
		  		
		  		// Lanes beyond maxRows are not drawn.
		  		if (laneIdx>maxRows)
				{
					break;
				}
		  		
		  		for (ListItem item : lane)
		  		{
		  			Interval itemInterval=new Interval(item.getStartDateTime().toDateTime(), item.getEndDateTime().toDateTime());
		  			
		  			Interval matchInterval = itemInterval.overlap(weekInterval);
		  			
		  			if (matchInterval!=null)
		  			{
		  				// Only the part of the event inside this week is drawn; the next week
		  				// draws its own part.
		  				LocalDateTime start = matchInterval.getStart().toLocalDateTime();
		  				LocalDateTime end = matchInterval.getEnd().toLocalDateTime();
		  				
		  				// an end exactly at midnight belongs to the previous day
		  				if (end.isEqual(end.withTime(0, 0, 0, 0)))
		  				{
		  					end =end.minusMinutes(1);
		  				}
		  				
		  				// Row below the week's date row for this lane. Example: week 1, lane 2,
		  				// maxRows 4, one row per event gives 1 plus 5 plus 1, which is 7.
		  				int rowStart=1+ (weekIdx) * (1+ maxRows) + ( rowsPerEvent * (laneIdx-1));

		  				// Example: an overlap from Tuesday 09:00 to Thursday 00:00, with the end
		  				// backed off to Wednesday 23:59, in a week starting Sunday gives eventDays
		  				// 2 and dayIndex 2, so the label spans columns 2 and 3.
		  				int eventDays =1+ Days.daysBetween(start.withTime(0, 0, 0, 0), end.withTime(23, 59, 59, 0)).getDays();
		  				int dayIndex = Days.daysBetween(weekStart, start).getDays();
		  				  				
		  				Spec rowSpec9 = GridLayout.spec(rowStart, rowsPerEvent,GridLayout.FILL);
		  				Spec columnSpec12=GridLayout.spec(dayIndex*laneCount,laneCount * eventDays,GridLayout.FILL);
						
		  				TextView dayLabel=new TextView(getActivity());
		  				dayLabel.setWidth(columnWidth);
		  				// On tablets the label has two lines, a bold start time and then the
		  				// title; the time text is escaped before it goes into markup.
		  				if (rowsPerEvent>1)
		  				{
		  					dayLabel.setSingleLine(false);
		  					String hour=formatEventLabel(item);
		  					String source="<b>"+org.apache.commons.lang3.StringEscapeUtils.escapeXml(hour) +"</b><br/>"+item.title;
		  					dayLabel.setText(Html.fromHtml(source));
		  				}else{
		  					dayLabel.setSingleLine(true);
		  					dayLabel.setText(item.title);
		  				}
						dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.smallTextSize);
						   
						if (item.allDayEvent)
						{
							dayLabel.setBackgroundResource(R.drawable.rounded_rect_2);
						}
						else
						{
							dayLabel.setBackgroundResource(R.drawable.rounded_rect_3);
						}
								
						dayLabel.setHeight(rowHeight * rowsPerEvent );
						dayLabel.setPadding(3, 1, 2, 1);
						
						if (rowsPerEvent>1)
						{
							dayLabel.setTag(item);
							dayLabel.setOnClickListener(new EventClickListener(this));
						}
						
						gl.addView(dayLabel, new GridLayout.LayoutParams(rowSpec9, columnSpec12));
		  			}
		  		}
		  	}
          }
	}
	
	/**
	 * Column headings for the month grid. Taking the Joda first-day constant modulo 7 turns it
	 * into an index into the Sunday-first name array, because Sunday is 7 in Joda. Example: Monday
	 * gives 1, 2, 3, 4, 5, 6, then 7 modulo 7 which is 0 (Sunday).
	 */
	private void drawWeekHeader()
	{
		int availableWidth=screenWidth;
		int columnWidth=availableWidth / 7;
		 		
		 DateFormatSymbols dfs = DateFormatSymbols.getInstance();
	     	String[] weekDays = dfs.getShortWeekdays();
	     	String[] daysOfWeek=new String[7];
	     	daysOfWeek[0]=weekDays[Calendar.SUNDAY];
	     	daysOfWeek[1]=weekDays[Calendar.MONDAY];
	     	daysOfWeek[2]=weekDays[Calendar.TUESDAY];
	     	daysOfWeek[3]=weekDays[Calendar.WEDNESDAY];
	     	daysOfWeek[4]=weekDays[Calendar.THURSDAY];
	     	daysOfWeek[5]=weekDays[Calendar.FRIDAY];
	     	daysOfWeek[6]=weekDays[Calendar.SATURDAY];
		 
		 int firstDayOfWeek=firstDayOfWeek();
		
		 GridLayout gl=(GridLayout)getView().findViewById(R.id.gridCalendarHeader);
		 gl.removeAllViews();
		 gl.setUseDefaultMargins(false);
		 gl.setColumnCount(7);
		 
		  for(int i=0,cal=firstDayOfWeek;i<7;i++){
		     TextView textView=new TextView(getActivity());
		     textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.largeTextSize);
		     textView.setTypeface(null, Typeface.BOLD);
		     textView.setGravity(Gravity.CENTER);
		     cal=cal % 7;
		     textView.setText(daysOfWeek[cal]);
 
		     textView.setWidth(columnWidth);
		     
		     Spec rowSpec2=GridLayout.spec(0);
		     Spec columnSpec2=GridLayout.spec(i);
		     
		     gl.addView(textView,new GridLayout.LayoutParams(rowSpec2, columnSpec2));
		     cal++;
		  }
	}
	
    /**
     * Caches a search row's child views; each getter looks its view up on first use and reuses it
     * afterwards.
     */
    private static class EventViewHolder 
	{
		View itemView;
		
		ImageView docTypeIcon=null;
		TextView fileNameView=null;
		TextView modifiedView=null;
		TextView fileSizeView=null;
		TextView summaryView=null;
		ImageView contextMenuIcon=null;
	
		EventViewHolder (View view)
		{
			this.itemView=view;
		}
	
		ImageView getContextMenuIcon()
		{
			if (contextMenuIcon==null)
			{
				contextMenuIcon=(ImageView)itemView.findViewById(R.id.imgContextMenu);
			}
			return contextMenuIcon;
		}
	
		ImageView getDocTypeIcon()
		{
			if (docTypeIcon==null)
			{
				docTypeIcon=(ImageView)itemView.findViewById(R.id.imgDocType);
			}
			return docTypeIcon;
		}
	
		TextView getFileSizeView()
		{
			if (fileSizeView==null)
				fileSizeView=(TextView)itemView.findViewById(R.id.txtFilesize);
			return fileSizeView;
		}
	
		TextView getFileNameView()
		{
			if (fileNameView==null)
				fileNameView=(TextView)itemView.findViewById(R.id.txtFilename);
			return fileNameView;
		}
	
		TextView getModifiedView()
		{
			if (modifiedView==null)
				modifiedView=(TextView)itemView.findViewById(R.id.txtModifiedTime);
			return modifiedView;
		}
	
		TextView getSummaryView()
		{
			if (summaryView==null)
				summaryView=(TextView)itemView.findViewById(R.id.txtSearchSummay);
			return summaryView;
		}
   } 
    
	/**
	 * Binds search results to rows: an icon, a name, a modified time, a size in KB and an HTML
	 * summary. A context-menu icon on each row opens the row's actions.
	 */
	class SearchResultAdapter extends ArrayAdapter<SearchResultItem>
  	{
    	final CalendarFragment calendarFragment = CalendarFragment.this;
    	private Context context;
		
    	public SearchResultAdapter(Context context, int textViewResourceId, List<SearchResultItem> objects) 
		{
			super(context, textViewResourceId, objects);
			this.context=context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			EventViewHolder viewHolder=null;
			
			// A new row gets a holder stored as its tag; a recycled row reuses its holder, so the
			// lookups are not repeated.
			if (convertView==null) 
			{
				  LayoutInflater inflater = (LayoutInflater)context.
				        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
				  convertView = inflater.inflate(R.layout.doclib_searchresult_row, null); 
				  
				  viewHolder=new EventViewHolder(convertView);
				  convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder=(EventViewHolder)convertView.getTag();
			}
			
			SearchResultItem item=getItem(position);
			
			ImageView docTypeIcon=viewHolder.getDocTypeIcon();
			TextView fileNameView=viewHolder.getFileNameView();
			TextView modifiedView=viewHolder.getModifiedView();
			TextView fileSizeView=viewHolder.getFileSizeView();
			TextView summaryView=viewHolder.getSummaryView();
			ImageView contextMenuIcon=viewHolder.getContextMenuIcon();
			
			try
			{
				// Documents show their URL and other items show their title.
				if (item.isDocument)
				{
					fileNameView.setText(item.getUrl());
				}
				else
				{
					fileNameView.setText(item.title);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			convertView.findViewById(R.id.layoutModified).setVisibility(View.VISIBLE);
			
			item.getFileName();
			
			int iconResID = item.getIconResId();
			
			docTypeIcon.setImageResource(iconResID);
			
			contextMenuIcon.setVisibility(View.VISIBLE);
			contextMenuIcon.setOnClickListener(new CalendarSearchResultMenuClickListener(this));
	
			LocalDateTime localDateTime=new LocalDateTime(item.writeDate);
			
			String modDate=localDateTime.toString(DateTimeFormat.shortDateTime());
			
			modifiedView.setText(modDate);
			
			// Size in whole kilobytes, shown as at least 1: 300 bytes round to 0 and are shown as
			// 1KB, and 1536 bytes round to 2KB.
			int fileSizeInt=(int)Math.round(item.size /1024.0);
			
			if (fileSizeInt==0)
			{
				fileSizeInt=1;
			}
			
			fileSizeView.setText(Integer.toString(fileSizeInt)+"KB");
			Spanned spanText=Html.fromHtml(org.apache.commons.lang3.StringUtils.trim(item.summary));
			if(spanText!=null)
			{
				summaryView.setText(spanText);
			}
			else
			{
				summaryView.setText("");
			}
			
			convertView.findViewById(R.id.layoutCheckOutTo).setVisibility(View.GONE);
			
			return convertView;
		}
  	}
	
	/**
	 * Opens the synced-calendar screen for this site and list, and passes the id of the first
	 * stored synced calendar when there is one.
	 */
	private void openSyncManager()
	{
		Bundle args=new Bundle();
		
		args.putParcelable("site", site);
		args.putParcelable("splist", spList);
		
		List<SyncedCalendarStore.SyncedCalendar> existingCals=SyncedCalendarStore.getInstance().getBySiteAndList(site.id, spList.rootFolder);
		List<SyncedCalendarsFragment.CalendarRow> items=new ArrayList<SyncedCalendarsFragment.CalendarRow>();
		
		for (SyncedCalendarStore.SyncedCalendar existingCal : existingCals)
		{
			SyncedCalendarsFragment.CalendarRow cr=new SyncedCalendarsFragment.CalendarRow(existingCal.id, this.spList);
			items.add(cr);
		}
		
		if (items.size()>0)
		{
			args.putInt("synced_calendar_item_id", items.get(0).calendarId);
		}
		
		openFragment(this,SyncedCalendarFragment.class.getName(), args, "");
	}
	
	/**
	 * Short start label for month events on a 12-hour clock; minutes appear only when they are not
	 * zero. Examples: 14:05 gives "2:05p" on phones and "2:05pm" on tablets, 00:00 gives "12a",
	 * and 09:00 gives "9a". All-day events show the all_day string.
	 */
	private String formatEventLabel(ListItem e)
	{
		StringBuffer sb=new StringBuffer();
		if (e.allDayEvent)
		{
			sb.append(getString(R.string.all_day));
		}
		else
		{
			LocalDateTime dt=e.getStartDateTime();
			int h=dt.getHourOfDay();
			
			if (h==0)
			{
				sb.append("12");
			}
			else if (h>12)
			{
				sb.append(h-12);
			}
			else
			{
				sb.append(h);
			}
			
			int m=dt.getMinuteOfHour();
			if (m!=0)
			{
				sb.append(":");
				if (m<10)
				{
					sb.append("0");
				}
				sb.append(m);
			}
						
			if (h<12)
			{
				if(isTablet)
				{
					sb.append("am");
				}
				else
				{
					sb.append("a");
				}
			}
			else
			{
					if(isTablet)
					{
						sb.append("pm");
					}
					else
					{
						sb.append("p");
					}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Same 12-hour form as formatEventLabel, always with "am" or "pm": 13:30 gives "1:30pm" and
	 * 12:00 gives "12pm".
	 */
	private String formatHour(LocalDateTime dt)
	{
		StringBuffer sb=new StringBuffer();
		int h=dt.getHourOfDay();
		
		if (h==0)
		{
			sb.append("12");
		}
		else if (h>12)
		{
			sb.append(h-12);
		}
		else
		{
			sb.append(h);
		}
		
		int m=dt.getMinuteOfHour();
		if (m!=0)
		{
			sb.append(":");
			if (m<10)
			{
				sb.append("0");
			}
			sb.append(m);
		}
					
		if (h<12)
		{
			sb.append("am");
		}
		else
		{
			sb.append("pm");
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the day's slots sorted with CalendarSlot.StartTimeComparator, or null when the cache
	 * has no map for that day.
	 */
	List<CalendarSlot> getSortedEvents(LocalDateTime currentDay)
	{
		HashMap<String,CalendarSlot> events = _EventCache.getEventsForDay(currentDay);

		List<CalendarSlot> podEvents=null;

		if (events!=null)
		{
			podEvents=new ArrayList<CalendarSlot>(events.values());
			Collections.sort(podEvents, new CalendarSlot.StartTimeComparator());
		}

		return podEvents;
	}
	
	/**
	 * Counts the rows (one header plus the events) of every section dated on or before the given
	 * date. Example: sections on the 3rd (2 events), the 5th (1) and the 8th; for the 5th the
	 * count is 3 plus 2, which is 5.
	 */
	private int getAgendaPosition(LocalDateTime dateHeader)
	{
		int position = 0;
		for (Map.Entry<LocalDateTime, Adapter> listItem:_AgendaAdapter.adapters.entrySet())
		{
			if (listItem.getKey().isAfter(dateHeader))
			{
				break;
			}
			position += listItem.getValue().getCount() + 1;
		}
		return position;
	}
	
	/**
	 * Lays out lanes for dayCount days from startDate, once per start date. Timed events shorter
	 * than a day go into per-day DayLanes, one entry for each calendar day they touch. Everything
	 * else goes into lanes stored under startDate in dayEvents. Both maps grow until reloadEvents
	 * replaces them.
	 */
	public void loadDayEvents(LocalDateTime startDate, int dayCount)
	{
		if (loadedDays.containsKey(startDate))
		{
			return;
		}
		
		loadedDays.put(startDate, null);
		
		LocalDateTime endDate=startDate.plusDays(dayCount);
		
		List<ListItem> eventsBetween = _EventCache.getEventsBetween(startDate, endDate);
		
        List<ListItem> multiDayEvents=new ArrayList<ListItem>();
        List<ListItem> singleDayEvents=new ArrayList<ListItem>();
      
        // timed events shorter than a day go into per-day lanes, everything else into the top strip
        for (ListItem item : eventsBetween)
        {
            // Example: 22:00 to 01:00 the next day is shorter than a day and goes into day lanes;
            // exactly 24 hours gives compareTo 0, so that event goes to the top strip.
            if (!item.allDayEvent && item.getStartDateTime().plusDays(1).compareTo(item.getEndDateTime())>0)
            {
            	singleDayEvents.add(item);
            }else{
            	multiDayEvents.add(item);
            }
        }

        singleDayLoop: for (ListItem item : singleDayEvents)
        {
                LocalDateTime day = item.getStartDateTime().withTime(0, 0, 0, 0);
                LocalDateTime end = item.getEndDateTime();

                // Walks every midnight before the end. Example: 22:00 Monday to 01:00 Tuesday is
                // placed in Monday's lanes and in Tuesday's lanes.
                while (day.compareTo(end)<0)
                {
                    DayLanes dayLanes = dayLanesByDay.get(day);
                    if (dayLanes == null)
                    {
                        dayLanes=new DayLanes();
                        dayLanesByDay.put(day, dayLanes);
                    }

                    boolean newLane = false;
                   
                    for (List<ListItem> lane : dayLanes.lanes)
                    {
                    	Interval sledAInterval = new Interval(item.getStartDateTime().toDateTime(), item.getEndDateTime().toDateTime());
                    	
                        boolean hasConflict = false;
                        for (ListItem event : lane)
                        {
                        	// Finding the same item id means the event is already laid out, for
                        	// example by an earlier call with another start date, so the whole
                        	// item is skipped, including its remaining days.
                        	if (org.apache.commons.lang3.StringUtils.equals(event.itemId,item.itemId))
                        	{
                        		continue singleDayLoop;
                        	}
                            
                        	Interval sledBInterval = new Interval(event.getStartDateTime().toDateTime(), event.getEndDateTime().toDateTime());
                        	
                        	if (sledBInterval.overlaps(sledAInterval))
                            {
                                hasConflict = true;
                                break;
                            }
                        }

                        if (!hasConflict)
                        {
                            lane.add(item);
                            newLane = true;
                            break;
                        }
                    }

                    if (!newLane)
                    {
                    	List<ListItem> lane=new ArrayList<ListItem>();
                        lane.add(item);
                        dayLanes.lanes.add(lane);
                    }

                    day=day.plusDays(1);
                }
            }
        
        List<List<ListItem>> lanes;
        if (multiDayEvents.size() > 0)
        {
        	 // Lanes are keyed by the call's start date, so a different start date builds its own
        	 // strip lanes.
        	 lanes  = dayEvents.get(startDate);
        	
        	if (lanes==null)
        	{
        		lanes=new ArrayList<List<ListItem>>();
        		lanes.add(new ArrayList<ListItem>());
        		dayEvents.put(startDate, lanes);
        	}
        	
        	for (ListItem item : multiDayEvents)
            {
            	 Interval eventAInterval = new Interval(item.getStartDateTime().toDateTime(), item.getEndDateTime().toDateTime());
                
            	 boolean newLane = false;
            
            	 // First fit on the exact intervals, unlike MonthData's whole-day test, so two
            	 // events on the same day that do not overlap in time can share a lane.
            	 for (List<ListItem> laneItems : lanes)
                 {
            		 boolean hasConflict = false;
            		 
            		 for (ListItem eventBItem : laneItems) {

	            		  Interval eventBInterval = new Interval(eventBItem.getStartDateTime().toDateTime(), eventBItem.getEndDateTime().toDateTime());
	                       
	                        if (eventBInterval.overlaps(eventAInterval)){
	                        	hasConflict = true;
	                        }
            		 }
            		
            		 if (!hasConflict)
                        {
                        	newLane = true;
                            laneItems.add(item);
                            break;
                        }
                    }

                    if (!newLane)
                    {
                    	List<ListItem> e=new ArrayList<ListItem>();
                        lanes.add(e);
                        e.add(item);
                    }
            }
        }
	}	

	/**
	 * Moves the current mode to the chosen date and redraws, and returns early when that mode
	 * already shows the date. Day mode compares dayDate, week mode compares the week start found
	 * by snapToFirstDayOfWeek, month mode compares the truncated day, and agenda mode only
	 * scrolls.
	 */
	void onDateSelected(LocalDateTime selectedDate) 
	{
		if (calendarMode == 1) 
		{
            if (dayDate.isEqual(selectedDate))
            {
            	return;
            }
           
			setMonthDate(selectedDate);
			
			refreshView();
        } 
		else if (calendarMode == 2) 
		{
	        LocalDateTime weekDate = snapToFirstDayOfWeek(selectedDate);

	        if (weekStartDate.isEqual(weekDate))
	        {
	            return;
	        }
	        
	        setWeekDate( weekDate);
	        
	        refreshView();
		} 
		else if (calendarMode == 3) 
		{
	        LocalDateTime date = FileUtils.truncateToDay(selectedDate);
	        
	        if (currentDate.isEqual(date))
	        {
	           return;
	        }
            
            setDay(date);
	            
            refreshView();
        } 
		else if (calendarMode == 4) 
		{ 
			scrollAgendaTo(selectedDate);
		}
	}
    
    /**
     * Builds or extends the agenda. On the first call the adapter is built from key's month, or a
     * load is started if the cache lacks it. Every call then adds each month the cache holds next
     * to the ends and scrolls to selectedDate. Extending stops at the first month the cache does
     * not report, so loading an adjacent month and calling again grows the list.
     */
    private void fillAgenda(LocalDateTime key)
    {
      	if (firstAgendaMonth==null)
		{
			if(!_EventCache.hasDay(key))
			{	
				// The download ends in onEventLoaded, which calls refreshView and so comes back
				// here with the month in the cache.
				loadEvents(key);
				return;
			}
			
			_AgendaAdapter = new AgendaAdapter(getActivity());
			
			lastAgendaMonth=key;
			firstAgendaMonth=key;
			
			// One section per day: the day is the header and its slots, sorted by start time, are
			// the rows.
			SortedMap<LocalDateTime, HashMap<String, CalendarSlot>> eventsInDay = _EventCache.getEventsInDay(key);
					
			for (LocalDateTime k : eventsInDay.keySet())
			{
				HashMap<String, CalendarSlot> evtsPerDay = eventsInDay.get(k);
				
				List<CalendarSlot> podEvents=null;
				
				if (evtsPerDay!=null)
				{
					podEvents=new ArrayList<CalendarSlot>(evtsPerDay.values());
					Collections.sort(podEvents, new CalendarSlot.StartTimeComparator());
				}
					
				_AgendaAdapter.addSection(k,new EventListAdapter(getActivity(), R.layout.list_item, podEvents));
			}
			
			agendaList.setAdapter(_AgendaAdapter);
		}
      
      	boolean changed=false;
      	// Appends following months while _EventCache.hasDay is true one month past
      	// lastAgendaMonth.
      	while (_EventCache.hasDay(lastAgendaMonth.plusMonths(1)))
      	{
      		lastAgendaMonth = lastAgendaMonth.plusMonths(1);
      		
      		SortedMap<LocalDateTime, HashMap<String, CalendarSlot>> eventsInDay = _EventCache.getEventsInDay(lastAgendaMonth);
								
			for (LocalDateTime k : eventsInDay.keySet())
			{
				HashMap<String, CalendarSlot> evtsPerDay = eventsInDay.get(k);
				
				List<CalendarSlot> podEvents=null;
				
				if (evtsPerDay!=null)
				{
					podEvents=new ArrayList<CalendarSlot>(evtsPerDay.values());
					Collections.sort(podEvents, new CalendarSlot.StartTimeComparator());
				}
					
				_AgendaAdapter.addSection(k,new EventListAdapter(getActivity(), R.layout.list_item, podEvents));
				changed=true;
      		}
      	}
	
      	// Prepends earlier months the same way. The TreeMap keeps sections in date order whatever
      	// the order they are added in.
      	while (_EventCache.hasDay(firstAgendaMonth.plusMonths(-1)))
      	{
      		firstAgendaMonth = firstAgendaMonth.plusMonths(-1);
      		
      		SortedMap<LocalDateTime, HashMap<String, CalendarSlot>> eventsInDay = _EventCache.getEventsInDay(firstAgendaMonth);
								
			for (LocalDateTime k : eventsInDay.keySet())
			{
				HashMap<String, CalendarSlot> evtsPerDay = eventsInDay.get(k);
				
				List<CalendarSlot> podEvents=null;
				
				if (evtsPerDay!=null)
				{
					podEvents=new ArrayList<CalendarSlot>(evtsPerDay.values());
					Collections.sort(podEvents, new CalendarSlot.StartTimeComparator());
				}
					
				_AgendaAdapter.addSection(k,new EventListAdapter(getActivity(), R.layout.list_item, podEvents));
				changed=true;
      		}
      	}
		
		DateTimeFormatter fmt = DateTimeFormat.mediumDate();
      	
      	// The button labels show the date the agenda starts on and the first day of its last
      	// month.
      	prevEventsButton.setText(String.format(getString(R.string.previous_agenda_events), firstAgendaMonth.toString(fmt)));
      	nextEventsButton.setText(String.format(getString(R.string.next_agenda_events), FileUtils.monthStart(lastAgendaMonth).toString(fmt)));

      	if (changed)
      	{
      		_AgendaAdapter.notifyDataSetChanged();
      	}
	
        // Reached only after the adapter exists, since a missing month returns early above.
        if (_AgendaAdapter != null)
        {
        	LocalDateTime startTime=((new LocalDateTime()).withTime(0, 0, 0, 0));
        	
        	int showItemPosition=getAgendaPosition( selectedDate);
        	DeferredSelection selection=new DeferredSelection(this, showItemPosition);
        	
        	agendaList.post(selection);
        }
    }
	
	private void loadEvents(LocalDateTime key)
	{
		// Only one load runs at a time. loadTask is cleared in onTaskFinished.
		if (loadTask==null)
		{
			// Task type 9; onEventLoaded stores the items under task.fromDate, which is this key.
			loadTask=new SyncTask(9, this, 
					new DownloadListItemsRunnable(spList, null, key, 0, "", contentTypes, selectedList, true, false, null));
		    loadTask.execute();
		}
	}

	/**
	 * Agenda section header showing the date in full format. It inflates a new view on every call
	 * and never reuses convertView.
	 */
	private class DateHeaderAdapter extends ArrayAdapter<LocalDateTime> 
	{
		public DateHeaderAdapter(Context context, int textViewResourceId, List<LocalDateTime> objects) 
		{
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			View view = inflater.inflate(R.layout.list_header, null);
			
			LocalDateTime item=(LocalDateTime) this.getItem(position);
			
			((TextView) view.findViewById(R.id.list_header_title)).setText(item.toString(DateTimeFormat.fullDate()));
			
			return view;
 		}

		@Override
		public int getItemViewType(int position)
		{
			return 2;
		}
	}
	
	/**
	 * Flattens the date sections into one list. Each section takes a header row followed by its
	 * adapter's rows, in TreeMap order. Section n in the map must also be index n in sortedDates,
	 * because getView asks headerAdapter for that index.
	 */
	private class AgendaAdapter extends BaseAdapter
	{
	    public Context context;
	    public SortedList<LocalDateTime> sortedDates;
		public DateHeaderAdapter headerAdapter;
	    // sections keyed by date, in date order
	    public final Map<LocalDateTime, Adapter> adapters;
	    
	    public AgendaAdapter(Context context) 
	    {
	        this.context = context;
	        
	        sortedDates=new SortedList<LocalDateTime>();
	        
	        headerAdapter=new DateHeaderAdapter(context, R.layout.list_header, sortedDates);
	        
	        this.adapters = new TreeMap<LocalDateTime, Adapter>();
	    }
	    
	    /**
	     * Adding a date already present replaces its events in the map.
	     */
	    public void addSection(LocalDateTime date, Adapter adapter) 
	    {
	        this.sortedDates.addSorted(date);
	        this.adapters.put(date, adapter);
	    }
	    
	    /**
	     * Example: sections with 2, 1 and 0 events give 3 plus 2 plus 1, which is 6 rows.
	     */
	    @Override
	    public int getCount() 
	    {
	    	int count = 0;
	        for (Adapter adapter : adapters.values())
	        {
	            count += adapter.getCount() + 1;
	        }
	        
	        return count;
	    }
	    
	    /**
	     * Walks the sections and subtracts each one's size. Example: with 2 events in the first
	     * section, position 3 is past its 3 rows, so it becomes 0 in the second section and
	     * returns that section's date.
	     */
	    @Override
	    public Object getItem(int position) 
	    {
	    	for (Map.Entry<LocalDateTime, Adapter> listItem:adapters.entrySet())
	    	{
	    		LocalDateTime key = listItem.getKey();
	    		Adapter adapter = listItem.getValue();
	    		int size = adapter.getCount() + 1;
	            
	            if (position == 0) 
	            	return key;
	            
	            if (position < size) 
	            	return adapter.getItem(position - 1);
	            
	            position -= size;
	    	}
	    	
	        return null;
	    }
	   
	    @Override
	    public int getViewTypeCount() 
	    {
	    	return 2;
	    }
	    
	    /**
	     * 0 for headers, the section adapter's type (1 for EventListAdapter) for events, and -1
	     * past the end; both used values stay below getViewTypeCount.
	     */
	    @Override
	    public int getItemViewType(int position) 
	    {
	    	for (Map.Entry<LocalDateTime, Adapter> listItem:adapters.entrySet())
	    	{
	    		Adapter adapter = listItem.getValue();
	    		int size = adapter.getCount() + 1;
	            
	            if (position == 0) 
	            	return 0;
	            
	            if (position < size) 
	            	return adapter.getItemViewType(position - 1);
	            
	            position -= size;
	    	}
	        
	        return -1;
	    }
	    
	    /**
	     * Header rows cannot be tapped or selected.
	     */
	    @Override
	    public boolean isEnabled(int position) 
	    {
	    	return (getItemViewType(position) != 0);
	    }
	    
	    @Override
	    public long getItemId(int position) 
	    {
	    	return position;
	    }
	    
	    /**
	     * sectionnum counts the sections passed, and it picks the matching header from
	     * headerAdapter.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        int sectionnum = 0;
	        
	    	for (Map.Entry<LocalDateTime, Adapter> listItem:adapters.entrySet())
	    	{
	    		Adapter adapter = listItem.getValue();     
	    		
	    		int size = adapter.getCount() + 1;
	            
	            if (position == 0) 
	            	return headerAdapter.getView(sectionnum, convertView, parent);
	            
	            if (position < size) 
	            	return adapter.getView(position - 1, convertView, parent);
	            
	            position -= size;
	          
	            sectionnum++;
	    	}
	       
	        return null;
	    }
	}	
	
	/**
	 * Agenda rows for one day: title, formatted time range and location, plus a menu icon.
	 */
	class EventListAdapter extends ArrayAdapter<CalendarSlot>
	{
		final CalendarFragment calendarFragment = CalendarFragment.this;

		public EventListAdapter(Context context, int textViewResourceId,
				List<CalendarSlot> objects) 
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			 View v = convertView;
			 
			 if (v == null) {
			        LayoutInflater vi = getActivity().getLayoutInflater();
			        v = vi.inflate(R.layout.event_list_item, null);
			 }
	        
			 CalendarSlot item = (CalendarSlot) getItem(position);
			 // The slot is stored as the row's tag; onContextItemSelected reads it back to find
			 // the event.
			 v.setTag(item);
			 
                TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                
                txtTitle.setText(item.item.title);
                
                TextView txtTime = (TextView) v.findViewById(R.id.txtEventTime);
                
                long startTime=item.item.getStartDateTime().toDate().getTime();
                long endTime=item.item.getEndDateTime().toDate().getTime();
                String s=DateUtils.formatDateRange(getActivity(), startTime, endTime,  DateUtils.FORMAT_SHOW_TIME);
                txtTime.setText(s);
                
                TextView txtLocation = (TextView) v.findViewById(R.id.txtEventLocation);
               
                txtLocation.setText(item.item.location);
                
                // Rows that start on selectedDate get a distinct background; recycled rows have it
                // cleared otherwise.
                if (selectedDate!=null && item.start.toLocalDate().compareTo(selectedDate.toLocalDate())==0)
                {
                    v.setBackgroundResource(R.drawable.list_item_selector_special);
                }
                else{
                	v.setBackgroundResource(0);
                }
               
                ImageView imgContextMenu = (ImageView)v.findViewById(R.id.imgContextMenu);
                imgContextMenu.setVisibility(View.VISIBLE);
                imgContextMenu.setOnClickListener(new EventMenuClickListener(this));
           
                return v;
      	}

		@Override
		public int getItemViewType(int position)
	  	{
			return 1;
	  	}    
	}
	
	/**
	 * Rewrites the spinner labels with the current month, week range and day, in the order Month,
	 * Week, Day, Agenda built in hideActionBarControls.
	 */
	private void updateViewSpinner(LocalDateTime currentDay)
	{
		if (viewSpinnerAdapter!=null)
		{
			viewSpinnerAdapter.clear();
		}
		
		String monthFormat = currentDate.toString(DateTimeFormat.forPattern("MMM yyyy"));
	 
		String weekRange=DateUtils.formatDateRange(getActivity(), weekStartDate.toDate().getTime(),weekStartDate.plusWeeks(1).toDate().getTime(),DateUtils.FORMAT_SHOW_DATE |DateUtils.FORMAT_ABBREV_MONTH);
	    
		String dayDateFormat = dayDate.toString(DateTimeFormat.forPattern("EE, MMM dd"));
		
		List<String> values=new ArrayList<String>();
		values.add(getString(R.string.month)+ ": " + monthFormat);
		values.add(getString(R.string.week)+ ": " + weekRange);
		values.add(getString(R.string.day) + ": " + dayDateFormat);
		values.add(getString(R.string.agenda));
	    	  
		viewSpinnerAdapter.addAll(values);
		viewSpinnerAdapter.notifyDataSetChanged();
	}

	/**
	 * Agenda and search modes just switch the flipper; agenda also fills the list. The grid modes
	 * set the title, then draw from the cache when it holds currentDate, or otherwise start a
	 * download whose completion calls this again.
	 */
	public void refreshView()
	{
		if (calendarMode==4)
		{
			setCurrentView(1);
			fillAgenda(currentDate);
	
			return;
		}else if (calendarMode==5)
		{
			setCurrentView(2);
			
			return;
		}
		else
		{
			setCurrentView(0);
		}
		
		TextView titleTextView=(TextView)getActivity().findViewById(R.id.title);
		
		if (titleTextView!=null)
		{
			String title="";
			if (this.calendarMode==3)
			{
				DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM yyyy");		
				title = currentDate.toString(fmt);
			}
			else if (this.calendarMode==2)
			{
				CharSequence s=DateUtils.formatDateRange(getActivity(), weekStartDate.toDate().getTime(),weekStartDate.plusWeeks(1).toDate().getTime(),DateUtils.FORMAT_SHOW_DATE |DateUtils.FORMAT_ABBREV_MONTH);
		    	title=s.toString();
			}
			else if (this.calendarMode==1)
			{
				DateTimeFormatter fmt = DateTimeFormat.mediumDate();
				
				title = dayDate.toString(fmt);
			}
				
			titleTextView.setText(title);
		}
		
        if (_EventCache.hasDay(currentDate)) 
        {
            if (calendarMode==3)
            {
            	buildMonthData(currentDate);
            	drawMonthView();
            }
            else
            {
            	// Week mode draws 7 days from weekStartDate and day mode draws 1 day from dayDate.
            	LocalDateTime dayDate9 = 2 == calendarMode ? weekStartDate : dayDate;
            	
            	int value = 2 == calendarMode ? 7 : 1;
            	// Must run before drawTimeGrid, which reads the lane maps this fills.
            	loadDayEvents(dayDate9,value);

            	drawTimeGrid(dayDate9 ,value);
            }
            
            if (viewSpinner!=null)
            {
            	updateViewSpinner(currentDate);
            }
        }
        else
        	loadEvents(currentDate);
	}
	
	/**
	 * Returns today's midnight when the date is in the current month and year; otherwise the date
	 * unchanged.
	 */
	private LocalDateTime clampToToday(LocalDateTime date)
	{
		LocalDateTime today=(new LocalDateTime()).withTime(0, 0, 0, 0);
		int currentMonth = date.getMonthOfYear();
		int todayMonth = today.getMonthOfYear();
		
		int currentYear=date.getYear();
		int todayYear = today.getYear();
		
		if (currentMonth==todayMonth && currentYear==todayYear)
		{
			return today;
		}
		
		return date;
	}

	/**
	 * Draws a day or week time grid. Column 0 holds the hour labels, and each day takes laneCount
	 * columns. The top rows hold the all-day strip lanes from dayEvents, followed by 96
	 * quarter-hour rows for timed events from dayLanesByDay. loadDayEvents must have run for
	 * dayDate9 first.
	 */
	private void drawTimeGrid(
			LocalDateTime dayDate9, int days) {
		LocalDateTime time = dayDate9;
		TextView textView=new TextView(getActivity());
		textView.setSingleLine(true);
		textView.setText("ABC");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, eventTextSize);
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		textView.measure(widthMeasureSpec,heightMeasureSpec);
		labelHeight=textView.getMeasuredHeight();

		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.smallTextSize);
		textView.measure(widthMeasureSpec,heightMeasureSpec);
		rowHeight=textView.getMeasuredHeight();
		
		// Each strip lane gets one row above the hours; with no strip lanes the hours start at row
		// 0.
		List<List<ListItem>> podSingleDayEvents = dayEvents.get(dayDate9);
			
		int rows;
		if (podSingleDayEvents!=null)
		{
			rows = podSingleDayEvents.size();
		}
		else
		{
			rows = 0;
		}
		
		// Example: days with 1, 3 and 2 lanes give laneSpans 1, 3, 2 and laneCount 3.
		this.laneSpans =new int[days];
		
		int dayLaneCount=1;
		
		for (int i=0;i<days;i++)
		{
			laneSpans[i]=1;
			LocalDateTime date=dayDate9.plusDays(i);
			DayLanes dayLanes = dayLanesByDay.get(date);
			if (dayLanes!=null)
			{
				laneSpans[i]=dayLanes.getLaneCount();
				if (dayLanes.getLaneCount() > dayLaneCount)
				{
					dayLaneCount=dayLanes.getLaneCount();
				}
			}
		}
		
		this.laneCount = dayLaneCount;
		
		drawDayHeaders(dayDate9, days);
		
		 View rootView=getView();

		 int cols=laneCount * days;
		 
		 // four rows per hour
		 int rows24=(hoursPerDay-startHour)*4;
		 
		 int availableWidth=screenWidth-timeColumnWidth;
		 // Example: 930 px left for 7 days at 3 lanes gives 930 divided by 21, which is 44 px per
		 // lane column.
		 int columnWidth=availableWidth / cols;
		 	
		 GridLayout gl=(GridLayout)rootView.findViewById(R.id.gridCalendar);
		 gl.removeAllViews();
		 		 
		int columnCount = cols+1;
		 
		 gl.setColumnCount(columnCount);
		 
		 TextView textView2;
		 
		Spec  rowSpec1;
		Spec columnSpec2;
		 
		// Spacer views in the first row and column fix the strip rows at labelHeight and the
		// column widths.
		for(int i = 0; i < rows;i++)
		{
			for (int j = 0; j < columnCount; j++)
			{
				if (i==0 || j == 0){
					textView2=new TextView(getActivity());
		    		
		    		textView2.setHeight(labelHeight);
		    		
		    		 if (j == 0){
		    	    	 textView2.setWidth(timeColumnWidth);
		    	    } else {
		    	    	 textView2.setWidth(columnWidth);
		    	    }
		    	    
		    		rowSpec1=GridLayout.spec(i);
		    		columnSpec2=GridLayout.spec(j);
		    		
		        	GridLayout.LayoutParams params99=new GridLayout.LayoutParams(rowSpec1, columnSpec2);
				   gl.addView(textView2, params99);
				}
			}
		}
		for(int i = 0; i < rows24; i++)
		{
			for (int j = 0; j < columnCount; j++)
			{
				if (i==0 || j == 0){
					textView2=new TextView(getActivity());
		    		
		    		 if (j == 0){
		    	    	 textView2.setWidth(timeColumnWidth);
		    	    } else {
		    	    	 textView2.setWidth(columnWidth);
		    	    }
		    	    
		    		textView2.setHeight(rowHeight);
		    		
		    		rowSpec1=GridLayout.spec(i + rows);
		    		columnSpec2=GridLayout.spec(j);
		    		
		        	GridLayout.LayoutParams params99=new GridLayout.LayoutParams(rowSpec1, columnSpec2);
				   gl.addView(textView2, params99);
				}
			}
		}
		
		// One bordered background per day over all the strip rows, plus one over the time column.
		if(rows>0)
		{
			for (int j = 0; j < columnCount; )
			{
				GridLayout.Spec rowSpec = GridLayout.spec(0, rows);
				
				TextView textView3=new TextView(getActivity());
				
				if(j == 0)
				{	textView3.setWidth(timeColumnWidth);
					columnSpec2=GridLayout.spec(j, 1);
					j++; 
				}
				else 
				{
					textView3.setWidth(laneCount * columnWidth);
					columnSpec2=GridLayout.spec(j, laneCount);
					j+=laneCount;
				}
				
				textView3.setHeight(labelHeight * rows);
				
				textView3.setBackgroundResource(R.drawable.border_left_top);
							
				GridLayout.LayoutParams columnRowSpec = new GridLayout.LayoutParams(rowSpec, columnSpec2);
				
				gl.addView(textView3, columnRowSpec);
			}
		}
		
			// Half-hour cells spanning two quarter rows; time advances 30 minutes per pair.
			for (int i = rows; i < rows24; i+=2)
			{
				LocalDateTime slotTime = time;
				for (int j = 0; j < columnCount; )
				{
					Spec rowSpec=GridLayout.spec(i,2);
					
					TextView textView3=new TextView(getActivity());
					
					if (j == 0){
						textView3.setWidth(timeColumnWidth);
						columnSpec2=GridLayout.spec(j, 1);
					}
					else
					{
						// Each day's cell is tagged with the same time on that day, so a long
						// press knows which day and time to offer.
						textView3.setTag(slotTime);
						slotTime = slotTime.plusDays(1);
						textView3.setOnLongClickListener(new StartTimeLongClickListener(this));
						
						textView3.setWidth(laneCount * columnWidth);
						columnSpec2=GridLayout.spec(j, laneCount);
					}
					textView3.setHeight((rowHeight * 4) / 2);

					// Every fourth row starts an hour and gets the stronger border.
					if (i % 4==0)
					{
						textView3.setBackgroundResource(R.drawable.border_left_top);
					}
					else 
					{
						textView3.setBackgroundResource(R.drawable.border_left_top_light);
					}
					
				    GridLayout.LayoutParams columnRowSpec = new GridLayout.LayoutParams(rowSpec, columnSpec2);
					
					gl.addView(textView3, columnRowSpec);
					
					if (j == 0 )
					{	j++; }
					else {j+=laneCount;}
				}
				time = time.plusMinutes(30);
			}
		
		// 24 labels, each spanning four rows: hour 0 gives "12am", 12 gives "12pm" and 13 gives
		// "1pm".
		int hour = 0;
		for (int i = rows; i < rows + 96; i+=4)
		{
			textView2=new TextView(getActivity());
			
			String label;
			if (hour==0)
			{
				label="12";
			}
			else if (hour > 12)
			{
				label = String.valueOf(hour-12);
			}
			else
			{
				label = String.valueOf(hour);
			}
			
			String hourText = hour < 12 ? label + "am" : label + "pm";
			
			textView2.setPadding(2, 0, 0, 0);
			textView2.setText(hourText);
			textView2.setTextSize(14);
			
			rowSpec1=GridLayout.spec(i, 4, GridLayout.FILL);
			columnSpec2=GridLayout.spec(0, 1, GridLayout.FILL);
			
			GridLayout.LayoutParams params99=new GridLayout.LayoutParams(rowSpec1, columnSpec2);
			gl.addView(textView2, params99);
			
			hour++;
		}
		
		if (podSingleDayEvents!=null)
		{
			// The shown range ends one minute before the day after the last day.
			Interval interval = new Interval(dayDate9.toDateTime(), dayDate9.plusDays(days).minusMinutes(1).toDateTime());
			
			int laneRow = 0;
			for (List<ListItem> lane : podSingleDayEvents)
			{
			for (ListItem item : lane)
				{
					Interval matchInterval = new Interval(item.getStartDateTime().toDateTime(), item.getEndDateTime().toDateTime());
					Interval overlap = matchInterval.overlap(interval);
							
					if (overlap==null)
					{
						continue;
					}
					
					LocalDateTime start2 = overlap.getStart().toLocalDateTime();
					LocalDateTime end2=overlap.getEnd().toLocalDateTime();
					
					if (end2.isEqual(end2.withTime(0, 0, 0, 0)))
	  				{
	  					end2 =end2.minusMinutes(1);
	  				}
					
					int eventDays =1+ Days.daysBetween(start2.withTime(0, 0, 0, 0), end2.withTime(23, 59, 59, 0)).getDays();
	  				int dayIndex = Days.daysBetween(dayDate9, start2).getDays();
			
			textView2 = new TextView(getActivity());
			
			textView2.setWidth(columnWidth);
			textView2.setSingleLine(true);
			textView2.setText(item.title);
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, eventTextSize);
			textView2.setBackgroundResource(R.drawable.rounded_rect_2);
			textView2.setHeight(labelHeight * 1);
			textView2.setPadding(2, 1, 1, 1);
			
			textView2.setTag(item);
			
			textView2.setOnClickListener(new TagToggleClickListener(this));
			
			// Each strip lane is one row; the column is offset by 1 for the time column. Example:
			// dayIndex 2, laneCount 3, 2 days give columns 7 to 12.
			rowSpec1=GridLayout.spec(laneRow, 1, GridLayout.FILL);
			
			Spec columnSpec12=GridLayout.spec((dayIndex*laneCount) + 1,laneCount * eventDays, GridLayout.FILL);
			
			GridLayout.LayoutParams params99=new GridLayout.LayoutParams(rowSpec1, columnSpec12);
			gl.addView(textView2, params99);
	}
			laneRow++;
}
		}
		
		// Timed events are drawn day by day, clipped to the day, in lane order.
		for (int i=0; i < days;i++)
		{
			LocalDateTime day = dayDate9.plusDays(i);
			
			DayLanes dayLanes = dayLanesByDay.get(day);
			
			if (dayLanes==null)
			{
				continue;
			}
			
			int laneIndex=0;
			for (List<ListItem> lane: dayLanes.lanes)
			{
			for (ListItem item : lane)
				{
					textView2 = new TextView(getActivity());
					
					textView2.setWidth(columnWidth);
					textView2.setSingleLine(false);
					
					String text = formatHour(item.getStartDateTime()) + "<br/><b>"+org.apache.commons.lang3.StringEscapeUtils.escapeXml(item.title) +"</b><br/>";
					
					if (!org.apache.commons.lang3.StringUtils.isEmpty(item.location))
					{
						text+=item.location;
					}
				
					textView2.setText(Html.fromHtml(text));
					textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
					
					int STI=	item.getStartDateTime().getHourOfDay();
					int HI=	item.getStartDateTime().getMinuteOfHour();
					
					// An event that began on an earlier day is drawn from 00:00.
					if (item.getStartDateTime().isBefore(day))
					{
						STI=0;
						HI=0;
					}
					
					int ETI=	item.getEndDateTime().getHourOfDay();
					int EHI=	item.getEndDateTime().getMinuteOfHour();
					
					// An event that runs past this day is drawn up to 23:59.
					if (item.getEndDateTime().isAfter(day.plusDays(1).minusMinutes(1)))
					{
						ETI=23;
						EHI=59;
					}
				
					// Example with one strip row: a start at 9:10 gives 36 plus 1, plus 1 for
					// minutes 8 to 22, which is row 38. An end at 10:40 gives 40 plus 1, plus 3
					// for minutes 38 to 52, which is 44.
					int startRow = (STI*4) + rows;
					
					// snap the minutes to a quarter-hour row
					if (HI >= 8 && HI <=22)
					{
						startRow+=1;
					}
					else if (HI >= 23 && HI <=37)
					{
						startRow+=2;
					}
					else if (HI >= 33 && HI <=52)
					{
						startRow+=3;
					}
					else if (HI >=53)
					{
						startRow+=4;
					}
					
					int endRow = (ETI*4) + rows;
					
					if (EHI >= 8 && EHI <=22)
					{
						endRow+=1;
					}
					else if (EHI >= 23 && EHI <=37)
					{
						endRow+=2;
					}
					else if (EHI >= 33 && EHI <=52)
					{
						endRow+=3;
					}
					else if (EHI >=53)
					{
						endRow+=4;
					}
					
					// For 9:10 to 10:40 the span is 6 quarter rows.
					int rowSpan = endRow-startRow;
					
					// An event takes all day's columns divided by that day's lanes: laneCount 3
					// and 3 lanes give 1 column each, while a day with 1 lane gives 3.
					int laneSpaceUsed=laneCount/laneSpans[i];
					
					int columnSpan =laneSpaceUsed;
					
				textView2.setBackgroundResource(R.drawable.rounded_rect_3);
				
				textView2.setLineSpacing(-2, 1);
						
				textView2.setHeight(rowHeight * rowSpan );
				textView2.setPadding(2, 1, 1, 1);
				
				textView2.setTag(item);
				
				textView2.setOnClickListener(new TimedEventClickListener(this));
				
				rowSpec1=GridLayout.spec(startRow, rowSpan, GridLayout.FILL);
				
				// Column: 1 for the time column, plus the day's first lane column, plus this
				// lane's index.
				Spec columnSpec23=GridLayout.spec(1 + (i*laneCount)+laneIndex,columnSpan, GridLayout.FILL);
				
				GridLayout.LayoutParams params99=new GridLayout.LayoutParams(rowSpec1, columnSpec23);
				gl.addView(textView2, params99);
		}
			
			laneIndex++;
			}
		}
	}
   
	/**
	 * Offers 49 start times: index 0 is "All Day" at midnight, and indexes 1 to 48 are every 30
	 * minutes from 00:00, so index 3 is 01:00. TimeChoiceDialogListener receives the matching
	 * times array.
	 */
	public void showStartTimePicker(LocalDateTime time)
	{
		LocalDateTime today=time.withTime(0, 0, 0, 0);
		
		String[] choices=new String[24*2+1];
		LocalDateTime[] times=new LocalDateTime[24*2+1];
		choices[0]="All Day";
		
		times[0]=time.withTime(0, 0, 0, 0);
		
		 LocalDateTime lastEvent = today;
		   
		  for (int ii = 0; ii < 24*2; ii++)
		  {
			  times[ii+1]=(lastEvent);
			  choices[ii+1]=lastEvent.toString(DateTimeFormat.shortTime());
		      lastEvent = lastEvent.plusMinutes(30);
		  }
		
		String title=String.format("%s - %s", getString(R.string.add_new_event), getString(R.string.specify_start_time)); 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	  
		builder.setTitle(title);
		
		builder.setItems(choices, new TimeChoiceDialogListener(this, times));
		
		AlertDialog dialog=builder.create();
		dialog.show();
	}
	
	/**
	 * Sets the mode and redraws right away.
	 */
	public void setCalendarMode(int mode)
	{
		this.calendarMode = mode;
        refreshView();
    }
   
   /**
    * Empties the event cache and lane maps and drops the agenda. With purge, it also moves back to
    * today, deletes the stored list data and reloads the list metadata (type 32), which then
    * triggers the event load. Without purge, it downloads events for currentDate directly (type
    * 9). loadTask is replaced without checking whether a task is running.
    */
   public void reloadEvents(boolean purge)
    {
        _EventCache.clear();
    	dayLanesByDay=new HashMap<LocalDateTime,DayLanes>();
        dayEvents=new HashMap<LocalDateTime,List<List<ListItem>>>();
    	loadedDays=new HashMap<LocalDateTime,Object>();
        agendaList.setAdapter(null);
        
        firstAgendaMonth=null;
        lastAgendaMonth=null;
        
        if (purge)
        {
       	    dayDate =  (new LocalDateTime()).withTime(0, 0, 0, 0);
       	   currentDate=FileUtils.truncateToDay(dayDate);
       	 this.weekStartDate=this.getFirstWeekStart(currentDate);

            DataManager.getInstance().deleteListData(site.id, spList.rootFolder);
        	
            loadTask=new SyncTask(32, this, new ListLoadTask(site, siteUrl, spList.rootFolder, MyApp.useCache));
            loadTask.execute();
        }
        else
        {
        	loadTask=new SyncTask(9, this, 
        			new DownloadListItemsRunnable(spList, null, currentDate, 0, "", contentTypes, selectedList, false, false, null));
        	loadTask.execute();
        }
    }
   
	/**
	 * Mode 0 inflates the normal menu and wires the search view. Mode 1 adds "Copy Here" (id 1)
	 * and "Cancel" (id 0), the ids onOptionsItemSelected handles in that mode.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		if (mode==0)
		{
			inflater.inflate(R.menu.calendar_month_options_menu, menu);
			MenuItem searchItem= menu.findItem(R.id.search);
		
			SearchView sv=(SearchView) searchItem.getActionView();
		
			if (sv!=null)
			{
				sv.setIconifiedByDefault(false);
				
				SearchQueryListener searchQueryListener=new SearchQueryListener(this, searchItem);
				sv.setOnQueryTextListener(searchQueryListener);
			}
		
			if (this.site!=null && this.site.authMode==4)
			{
				// Id 1000 is added only for sites whose authMode is 4.
				menu.add(0,1000,1000,R.string.logout);
			}
		}
		else if (mode==1)
		{
			 MenuItem item = menu.add(0, 1, 0, "Copy Here");
			 
			 MenuItem cancel = menu.add(0, 0, 0, "Cancel");
			 
			 cancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
             item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	 
	/**
	 * Opens PropertiesFragment to create an event, with the same site and list keys openEventForm
	 * uses. EventDate is added only when not null, AllDayEvent only when true, and CopyToUri only
	 * when not empty.
	 */
	void openNewEvent(String contentTypeID, LocalDateTime eventDate, boolean allDayEvent, ArrayList<Uri> copyToUri)
	{
		Bundle args=new Bundle();
		args.putParcelable("Site", site);
		args.putInt("view_page_index", pageIndex);
		
		args.putInt("mode", mode);
		
		args.putString("SiteUrl", siteUrl);
		args.putParcelable("SPList", spList);
		args.putString("FolderUrl","");
		
		args.putString("ContentTypeID", contentTypeID);
		args.putParcelableArrayList("ContentTypes", contentTypes);
		if (eventDate!=null)
			args.putSerializable("EventDate", eventDate);
		
		if (allDayEvent)
			args.putBoolean("AllDayEvent", allDayEvent);
		
		if (copyToUri!=null && copyToUri.size() >0)
		{
			args.putParcelableArrayList("CopyToUri", copyToUri);
		}

		startFragment(this,PropertiesFragment.class.getName(), args);
	}
	     
	/**
	 * Only the visible page handles the item. In the agenda the row tag must be a CalendarSlot;
	 * delete asks for confirmation (dialog 3), and edit or view open the form. In search results,
	 * edit and view first load the item (task 34), and onContextAction then acts on the menu id
	 * carried in the task.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (!getUserVisibleHint()) return false;
		
	        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuItem.getMenuInfo();
	        
	        if (viewFlipper.getDisplayedChild()==1)
	        {
	        	View targetView = info.targetView;
	        	Object tag = targetView.getTag();
	        	
	        	if (tag==null || !(tag instanceof CalendarSlot))
	        	{
	        		return true;
	        	}
	        		
	        	CalendarSlot slot = (CalendarSlot)tag;
	        		
	        	ListItem event=slot.item;
	        	
		        switch (menuItem.getItemId())
		        {
		        	case 4:
		        	{
		        		Bundle args=new Bundle();
		        		args.putParcelable("list_item", event);
		        			
		        		this.createDialog(3, args, 3);
		        		return true;
		        	}
		        	case 7:
		        		this.openEventForm(event, false);
		        		return true;
		        			
		        	case 8:
		        		this.openEventForm(event,true);
		        		return true;
		        }
	        }
	        else if (viewFlipper.getDisplayedChild()==2)
	        {
	        	switch (menuItem.getItemId())
	        	{
	        		case 7:
	        		case 8:
	        		{
			            SearchResultItem item=searchResults.get(info.position);
			            
			            HashMap<String, ListInfo> splists=new HashMap<String, ListInfo>();
			            
			            splists.put(spList.rootFolder, spList);
			            
			            boolean fullDownload=false;
			            
			            ItemLoadTask task=new ItemLoadTask(site, siteUrl,item, splists, contentTypes, fullDownload, MyApp.useCache, null, menuItem.getItemId());
			            loadTask=new SyncTask(34, this, task);
			            loadTask.execute();
			            return true;
	        		}
	        		default:
	        			 return super.onContextItemSelected(menuItem);
	        	}  
	        }
	        
	        return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * Opens the form for ids 7 and 8 and returns false for any other id. A null item, or one whose
	 * isBooleanTrue is true, is treated as handled without opening anything.
	 */
	public boolean handleEventAction(ListItem item, int id)
	{
		if(item==null)
		{
			return true;
		}

       if (!item.isBooleanTrue())
       {
       		Bundle args=new Bundle();

       		switch (id)
       		{
       			case 7:
       				openEventForm(item, false);
       				break;
       			case 8:
       				openEventForm(item, true);
       				break;
       			default:
       				return false;
       		}
        }
		return true;
	}

    /**
     * Keys are each content type's index as a string, and the list itself rides in the passthrough
     * bundle; onChoiceSelected parses the key back into an index, so "1" picks the second type.
     */
    private void showContentTypePicker(ArrayList<ContentType> listContentTypes,ArrayList<Uri> uris) 
	  {
	        Bundle args=new Bundle();
	        
	        ArrayList<StringPairParcelable> listWorking=new ArrayList<StringPairParcelable>();
	        for(int i=0;i < listContentTypes.size(); i++)
	        {
	        	StringPairParcelable item=new StringPairParcelable(String.valueOf(i), listContentTypes.get(i).name);
	        	listWorking.add(item);
	        }
	        
	        args.putParcelableArrayList("choices", listWorking);
	        
	        args.putString("title", getString(R.string.content_type_prompt));
	      
	        Bundle bundle=new Bundle();
	        
	        bundle.putParcelableArrayList("content_types", listContentTypes);
	        
	        if (uris!=null)
	        {
	        	bundle.putParcelableArrayList("CopyToUri", uris);
	        }
	        
	        args.putBundle("passthrough", bundle);
	        
	        createDialog(9, args, 9);
	}

	@Override
	public void onChoiceSelected(StringPairParcelable choice, Bundle bundle, int requestCode)
	{
		if (requestCode==9)
		{
			LocalDateTime today=defaultEventDate();
			ArrayList<ContentType> listContentTypes=bundle.getParcelableArrayList("content_types");
			ArrayList<Uri> uris=bundle.getParcelableArrayList("CopyToUri");
			openNewEvent(listContentTypes.get(Integer.valueOf(choice.key).intValue()).contentTypeId, today, false, uris);
		}
	}

	/**
	 * Request code 0 asks for a start time, 1 switches to day mode and selects the date, and 2
	 * switches to agenda mode and scrolls to the date.
	 */
	@Override
	public void onChoiceSelected(Bundle args, int requestCode) {
		LocalDateTime viewDate = (LocalDateTime)args.get("CurrentDate");
		
		if (requestCode==0)
		{
			showStartTimePicker(viewDate);
		}
		else if (requestCode==1)
		{
			// Setting the mode without redrawing lets onDateSelected take the day branch and draw
			// once.
			calendarMode=1;
			onDateSelected(viewDate);
		}
		else if (requestCode==2)
		{
			setCalendarMode(4);
			onDateSelected(viewDate);
		}
	}
	
	/**
	 * Code 3 deletes the confirmed item. Code 29 saves the chosen view, found by display name, and
	 * reloads events without a purge. Code 39 stores the chosen first day, but only when the
	 * preference key already exists, and then reloads with a purge so the week grids are rebuilt.
	 */
	@Override
	public void onConfirmed(Bundle args, int requestCode) 
	{
		 if (requestCode==3)
		 {
			 ListItem item=(ListItem)args.getParcelable("list_item");
			 
			 deleteEvent(item);
		 }
		 else if (requestCode==29)
		 {
			 ArrayList<StringPairParcelable> selections=args.getParcelableArrayList("selections");
			 
			 if (selections!=null)
			 {
				 if (listSources!=null)
				 {
					 for (ViewInfo listSource:listSources)
					 {
						 if (org.apache.commons.lang3.StringUtils.equals(listSource.displayName,selections.get(0).value))
						 {
							 ListTable.getInstance().saveViewId(listSource.name, site.id, spList.rootFolder);
							 selectedList = listSource;
						 }
					 }
				 }
				 reloadEvents(false);
			 }
		 }
		 
		if (requestCode==39)
		{
			ArrayList<StringPairParcelable> selections=args.getParcelableArrayList("selections");
			
			if (selections!=null)
			{
				StringPairParcelable sp=selections.get(0);
				SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getActivity());
				if (prefs.contains("SET_CALENDAR_FIRST_DAY_OF_WEEK"))
				{ 
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("SET_CALENDAR_FIRST_DAY_OF_WEEK", sp.key);
					editor.commit();
					reloadEvents(true);
				}
			}
		}
	}

	/**
	 * Results for request codes 6 and 17 that return RESULT_OK reload events without a purge.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
					Intent data) {
		if (resultCode==Activity.RESULT_OK && (requestCode==6 || requestCode==17))
		{
			reloadEvents(false);
		}
	}
	
	/**
	 * An event picked in the event list dialog opens read-only.
	 */
	@Override
	public void onEventSelected(CalendarSlot event)
	{
		openEventForm(event.item, true);
	}

	@Override
	public void onItemUpdated(ListItem item)
	{
		reloadEvents(false);
	}

	@Override
	public void onItemDeleted(ListItem item)
	{
	}
	
	/**
	 * Servers reporting version 14 or lower are searched with the URL-decoded list id as scope;
	 * newer ones use the list's root folder. Results arrive as task type 12.
	 */
	void fetchSearch(String query, int page)
	{
		boolean basicSearch = SiteDatabase.getInstance().isUseBasicSearch(this.site.id);

		String scope;

		if (SiteDatabase.getInstance().getSharePointVersion(site.id) <= 14)
			scope = URLDecoder.decode(spList.listId);
		else
			scope = spList.rootFolder;

		loadTask = new SyncTask(
				12, 
				CalendarFragment.this, 
				new SearchTask(site, siteUrl, scope, query, 80, page, basicSearch));
		
		loadTask.execute();
	}

	@Override
	public void onTaskStarted(int taskType)
	{
		// These task types show the busy dialog under id 1. onTaskFinished dismisses it for each of
		// them.
		if (taskType==9 || taskType==12 || taskType==32 || taskType==34)
		{
			createDialog(1, null, 0);
		}
	}

	/**
	 * loadTask is cleared first, so loadEvents may start a new download. Handlers run only when
	 * result is false; all except type 48 dismiss the busy dialog before handling.
	 */
	@Override
	public void onTaskFinished(int taskType, Runnable task, Boolean result)
	{
		loadTask = null;

		if (!result) 
		{
			switch (taskType) 
			{
				case 9:
					dismissFragment(1);
					onEventLoaded((DownloadListItemsRunnable)task);
					break;
				case 32: 
					dismissFragment(1);
					onListLoaded((ListLoadTask)task);
					break;
				case 34:
					dismissFragment(1);
					onContextAction((ItemLoadTask)task);
					break;
				case 11:
					dismissFragment(1);
					onDeleteResult((DeleteResult)task);
					break;
				case 12:
					dismissFragment(1);
					onSearchResults((SearchTask)task);
					break;
				case 48:
					onCalendarAction((CalendarLoadTask)task);
					break;
			}
		}
	}

	private void onCalendarAction(CalendarLoadTask task) 
	{
	}

	/**
	 * On status 1, the list path from task.title is made absolute with siteUrl's scheme and
	 * authority and stored as spList.listId. Content types and views are then taken, a view is
	 * chosen and the calendar drawn. Any other status shows an error, with the exception's message
	 * when there is one.
	 */
	private void onListLoaded(ListLoadTask task)
	{
		if (task.status == 1)
		{
			String path = task.title;
		
			if (!org.apache.commons.lang3.StringUtils.isEmpty(path))
			{
				try
				{
					URL url = new URL(siteUrl);
					String scheme = url.getProtocol();
					String authority = url.getAuthority();
					spList.listId = new URI(scheme, authority, path, null, null).toASCIIString();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			this.contentTypes=task.items;
			this.listSources = task.results;
			
			selectDefaultList();
			
			refreshView();
		}
		else 
		{
			String message = "Error initializing list.";
			if (task.error != null && !org.apache.commons.lang3.StringUtils.isEmpty(task.error.getMessage()))
				message = "Error initializing list. " + task.error.getMessage();
			showMessageDialog("Error initializing list", message);
		}
	}

	/**
	 * Status 1 adds the items to the cache under the task's from-date and redraws, which now finds
	 * the date cached. Status 2 shows an error that prefers the exception message, falling back to
	 * the SOAP fault text and code.
	 */
	private void onEventLoaded(DownloadListItemsRunnable task) 
	{	
		if (getActivity()==null)
		{
			return;
		}
		
		if (task.status == 1) 
		{
			List<ListItem> newEvents=task.response.items;
			
			_EventCache.addEvents(task.fromDate, newEvents);
			
			this.refreshView();
		}
		else if (task.status == 2 && this.getActivity()!=null )
		{
			String title = getString(R.string.error_retrieving_list_items_title);
			String message = getString(R.string.error_retrieving_list_items);
			if (task.exception != null && !org.apache.commons.lang3.StringUtils.isEmpty(task.exception.getMessage()))
				message = message + " " + task.exception.getMessage();
			else if (task.call != null && task.call.soapFault != null && !org.apache.commons.lang3.StringUtils.isEmpty(task.call.soapFault.errorString))
			{
				message = task.call.soapFault.errorString + "(" + task.call.soapFault.errorCode + ")";
				title = "Error";
			}
			this.showMessageDialog(title, message);
		}
	}

	/**
	 * Opens PropertiesFragment on an existing event, read-only for "view". Check-in on save is
	 * turned off.
	 */
	private void openEventForm(ListItem event, boolean readOnly) 
	{
		Bundle b=new Bundle();
		
		b.putParcelable("Site", this.site);
	
		b.putString("SiteUrl", siteUrl);
		
		b.putParcelable("SPList", this.spList);
		b.putString("FolderUrl", "");
		
		ArrayList<ContentType> listContentTypes= contentTypes;
		
		b.putString("ContentTypeID",event.contentTypeId);
		b.putParcelable("ListItem", event);
		b.putParcelableArrayList("ContentTypes", listContentTypes);
		
		b.putBoolean("CheckinOnSave", false);
		
		b.putBoolean("Readonly", readOnly);	
		
		startFragment(this,PropertiesFragment.class.getName(), b);
	}
	
	/**
	 * On success, handleEventAction acts on the loaded item with the menu id saved in the task.
	 */
	private void onContextAction(ItemLoadTask task)
	{
		if (task.status==1)
		{
	        int itemId=(Integer)task.defaultItemId;
	        
	        if (getActivity()!=null)
	        {
	        	handleEventAction(task.headerItem, itemId);
	        }
		}
		else
		{
			getActivity();
		}
	}

	/**
	 * On success, shows a toast and reloads events without a purge.
	 */
	private void onDeleteResult(DeleteResult task) 
	{
		if (getActivity()==null)
		{
			return;
		}
		
		if (task.response.call.isSuccess())
		{
			String title = getString(R.string.delete_success);
			
			Toast toast=Toast.makeText(getActivity(), title, Toast.LENGTH_LONG);
			toast.show();

			this.reloadEvents(false);
		} else {
			String message = getString(R.string.delete_failed);
		}
	}

	/**
	 * On success, shows the search view and keeps only items it can open. Web page library items
	 * are all kept, document library items only when they are documents, and other items only when
	 * their path has an ID query parameter. For picture library items the query is rebuilt to hold
	 * just that ID, so "?ID=5&x=1" becomes "?ID=5". Paths that fail to parse are logged and
	 * skipped.
	 */
	private void onSearchResults(SearchTask task)
	{
		if (task.status==1)
		{
			setCurrentView(2);
			
			List<SearchResultItem> resultItems=task.result._SearchResultItems;
			
			int retrieved = resultItems.size();
			
			if (searchPage == 1)
			{
				searchResults.clear();
			}
			
			searchPage+= retrieved;
			
			for (SearchResultItem resultItem:resultItems)
			{
				if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(resultItem.contentClass, "STS_ListItem_WebPageLibrary"))
				{
					searchResults.add(resultItem);
				} else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(resultItem.contentClass, "STS_ListItem_DocumentLibrary"))
				{
					if (resultItem.isDocument)
					{
						searchResults.add(resultItem);
					}
				} 
				else {
					try
					{
						URI itemUrl = new URI(FileUtils.encodeUrl(resultItem.path));
						List<NameValuePair> querystringParameters=URLEncodedUtils.parse(itemUrl,"UTF-8");
						
						for (NameValuePair nvp:querystringParameters)
						{
							if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(nvp.getName(),"ID"))
							{
								resultItem.owsId=nvp.getValue();
			
								if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(resultItem.contentClass,"STS_ListItem_PictureLibrary") && resultItem.path!=null)
								{
									String s=resultItem.path.substring(0, resultItem.path.lastIndexOf("?"));
								
									LinkedList<NameValuePair> unescaped=new LinkedList<NameValuePair>();
									unescaped.add(new BasicNameValuePair("ID", resultItem.owsId));
									
									String script = URLEncodedUtils.format(unescaped, "utf-8");
									
									resultItem.path=s + "?" + script;
								}
									
								searchResults.add(resultItem);
								
								break;
							}
						}
					} catch (Exception ex)
					{
						Log.v(TAG, "ex = "+ex);
					}
				}
			}
			
			searchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Task type 11; onDeleteResult receives the result.
	 */
	private void deleteEvent(ListItem slDeleteEvent)
	{
		loadTask=new SyncTask(11, this, 
				new DeleteResult(site, spList.rootFolder, siteUrl, null, slDeleteEvent.itemId));
		loadTask.execute();
	}

	@Override
	public void onDeclined(Bundle args, int requestCode) 
	{
	}

	/**
	 * Any dialog already shown under the same id is dismissed first, so each id has at most one
	 * dialog. Ids 29 and 39 build the same choice dialog from the "params", "title",
	 * "selection_mode", "fill_in_choice", "choices" and "selection" arguments. Id 9 returns null.
	 * Other ids, including the busy dialog 1, go to the base class.
	 */
	@Override
	public DialogFragment createDialog(int dialogId, Bundle args, int requestCode) 
	{
			String tag=Integer.toString(dialogId);
			
			dismissFragment(dialogId);
			
			DialogFragment dialog;
			
			if (dialogId==9)
			{
				String title=args.getString("title");
		        ChoiceDialogFragment choiceFragment=ChoiceDialogFragment.newInstance(args.getParcelableArrayList("choices"), title, args.getBundle("passthrough"));
		    	choiceFragment.setTargetFragment(this, requestCode);
		    	choiceFragment.show(getFragmentManager(), tag);
		    	dialog=null;
			} else if (dialogId==21)
			{
				dialog=StringChoiceDialogFragment.newInstance(args);
				dialog.show(getFragmentManager(), tag);
				
				dialog.setTargetFragment(this, requestCode);
			}else if (dialogId==24)
			{
				Bundle bundle=args.getBundle("params");
				dialog=EventListDialogFragment.newInstance(args.getString("title"),args.getParcelableArrayList("events"), bundle);
				
				dialog.setTargetFragment(this, requestCode);
				dialog.show(getFragmentManager(), tag);
			}
			else if (dialogId==3)
			{
				String title=getString(R.string.confirm_file_deletion);
				String text=getString(R.string.delete_item);
				String buttonLabel=getString(R.string.yes);
				String buttonLabel2=getString(R.string.cancel);
			
				dialog=ConfirmDialogFragment.newInstance(title, text, buttonLabel2, buttonLabel, args);
				dialog.show(getFragmentManager(), tag);
				
				dialog.setTargetFragment(this, requestCode);
			}
			else if (dialogId==29)
			{
				Bundle bundle=args.getBundle("params");
				
				String title = args.getString("title");
				String ok = getString(R.string.ok);
				String cancel = getString(R.string.cancel);
				
				int selectionMode = args.getInt("selection_mode");
				String defaultValue = args.getString("default_value");
				
				boolean fillInChoice = args.getBoolean("fill_in_choice");
				
				ArrayList<ChoiceItemsDialogFragment.ChoiceItem> choices = args.getParcelableArrayList("choices");
				
				ArrayList<StringPairParcelable> selection = args.getParcelableArrayList("selection");
					
				dialog = ChoiceItemsDialogFragment.newInstance(title,selectionMode,fillInChoice, choices, selection, cancel, ok, bundle);
				 
				dialog.setTargetFragment(this, requestCode);
				dialog.show(getFragmentManager(), tag);
			}
			else if (dialogId==39)
			{
				Bundle bundle=args.getBundle("params");
				
				String title = args.getString("title");
				String ok = getString(R.string.ok);
				String cancel = getString(R.string.cancel);
				
				int selectionMode = args.getInt("selection_mode");
				String defaultValue = args.getString("default_value");
				
				boolean fillInChoice = args.getBoolean("fill_in_choice");
				
				ArrayList<ChoiceItemsDialogFragment.ChoiceItem> choices = args.getParcelableArrayList("choices");
				
				ArrayList<StringPairParcelable> selection = args.getParcelableArrayList("selection");
					
				dialog = ChoiceItemsDialogFragment.newInstance(title,selectionMode,fillInChoice, choices, selection, cancel, ok, bundle);
				 
				dialog.setTargetFragment(this, requestCode);
				dialog.show(getFragmentManager(), tag);
			}
			else 
			{
				dialog = super.createDialog(dialogId, args, requestCode);
			}
			
		return dialog;
	}
}
