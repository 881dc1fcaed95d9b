/*
 * Builds the create-or-edit dialog for a synced calendar. newInstance packs every setting into the
 * arguments Bundle, and onCreate resolves the target fragment and builds a colour-to-index map.
 * onCreateDialog then reads the arguments back and fills the title, hour range bar, colour swatch,
 * view, past-months, day and night interval, reminder and category controls. Each spinner position
 * maps to a value through a parallel int array kept in a package-visible field, and every listener
 * object built here is handed this fragment. In edit mode the title, view and past-months choices
 * are fixed, and category colours come back through onConfirmed with request code 33.
 */
package com.evravex.spconnect3.calendar;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evravex.spconnect3.BaseDialogFragment;
import com.evravex.spconnect3.CategoryField;
import com.evravex.spconnect3.ConfirmDialogFragment;
import com.evravex.spconnect3.ExtendedSpinner;
import com.evravex.spconnect3.FileUtils;
import com.evravex.spconnect3.MyApp;
import com.evravex.spconnect3.R;
import com.evravex.spconnect3.ViewInfo;
import com.appyvet.rangebar.RangeBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalendarSyncDialogFragment extends BaseDialogFragment implements ConfirmDialogFragment.ConfirmCallback {

    /**
     * The target fragment's request code, captured in onCreate together with targetListener.
     */
    public int requestCode;
    /**
     * Set in onCreate by casting the target fragment. It stays null when no target was set, and
     * the cast throws ClassCastException if the target does not implement ConfirmCallback.
     */
    public ConfirmDialogFragment.ConfirmCallback targetListener = null;

    /**
     * Hours bounding the day window. onCreateDialog uses them both as hours for formatHour and,
     * unchanged, as range bar pin indices.
     */
    int dayStartHour;
    int dayEndHour;

    /**
     * Parallel value tables for the past-months, sync-interval and reminder spinners: spinner
     * position i stands for element i. They are assigned only in onCreateDialog, so they are null
     * before the dialog is built.
     */
    int[] pastMonthsValues;
    int[] syncIntervalValues;
    int[] reminderValues;

    private String title;
    private int syncIntervalDay;
    private int syncIntervalNight;
    private boolean twoWaySync;
    private int reminderMinutes;
    /**
     * Index into R.array.colors_array. onCreateDialog indexes that array with it directly, so a
     * value outside the array throws ArrayIndexOutOfBoundsException.
     */
    int colorIndex;
    /**
     * -1 means no category field. The category spinner shows this index at position index + 1,
     * because position 0 is the None entry.
     */
    private int categoryFieldIndex;
    ArrayList<CategoryField> categoryFields;
    ArrayList<ViewInfo> views;
    private String viewName;
    private int numPastMonths;
    /**
     * Null when categoryFieldIndex is negative; otherwise the CategoryField at that index.
     */
    CategoryField selectedCategoryField;
    ViewInfo selectedView;
    HashMap<String, Integer> categoryItemColors;

    private int[] colors;

    View dialogView;
    Spinner reminderSpinner;
    TextView dayRangeLabel;
    Spinner earlierEventsSpinner;

    /**
     * Reverse lookup from a colour value to its position in R.array.colors_array, built in
     * onCreate. If the array holds the same colour twice, the later index wins.
     */
    HashMap<Integer, Integer> colorIndexMap;

    /**
     * True when a new calendar sync is being created. False puts the dialog in edit mode, where
     * the title, view and past-months settings are shown but cannot be changed.
     */
    boolean isCreate;

    /**
     * 24dp converted to pixels for this device, computed once in onCreate.
     */
    private int iconSizePx;

    /**
     * AlertDialog only returns its buttons once the dialog has been shown, so the handler is
     * attached here rather than in onCreateDialog. A listener set directly on the button replaces
     * the builder's, so a click no longer dismisses the dialog by itself and
     * SaveButtonClickListener handles it.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button posButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            posButton.setOnClickListener(new SaveButtonClickListener(this, dialog));
        }
    }

    /**
     * Returns the current time with its hour replaced, printed with the Joda pattern "h a". In an
     * English locale, 0 gives 12 AM and 13 gives 1 PM. withHourOfDay throws for values outside 0
     * to 23.
     */
    String formatHour(int hour) {
        String s = String.valueOf(hour);
        DateTime time = DateTime.now().withHourOfDay(hour);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("h a");
        return formatter.print(time);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance.
        isCreate = getArguments().getBoolean("is_create");
        title = getArguments().getString("title");
        dayStartHour = getArguments().getInt("day_start_hour");
        dayEndHour = getArguments().getInt("day_end_hour");
        syncIntervalDay = getArguments().getInt("sync_interval_day");
        syncIntervalNight = getArguments().getInt("sync_interval_night");
        colorIndex = getArguments().getInt("color_index");
        twoWaySync = getArguments().getBoolean("two_way_sync");
        reminderMinutes = getArguments().getInt("reminder_minutes");
        categoryFields = getArguments().getParcelableArrayList("category_fields");
        categoryFieldIndex = getArguments().getInt("category_field_index");
        categoryItemColors = (HashMap<String, Integer>)getArguments().getSerializable("category_item_colors");
        views = getArguments().getParcelableArrayList("views");
        viewName = getArguments().getString("view_name");
        views = getArguments().getParcelableArrayList("views");
        numPastMonths = getArguments().getInt("num_past_months");

        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.calendar_sync_create, null);

        if (!isCreate) {
            Account account = new Account(title, "com.evravex.spconnect.calendar");
            ContentResolver.getIsSyncable(account, "com.android.calendar");
            ContentResolver.getSyncAutomatically(account, "com.android.calendar");
        }

        RangeBar rangeBar = (RangeBar)dialogView.findViewById(R.id.rangebar);
        dayRangeLabel = (TextView)dialogView.findViewById(R.id.lblDay);

        // Example: a day window of 8 to 18 reads as the day-interval text followed by "(8 AM - 6
        // PM)".
        String text = String.format("%s (%s - %s)", getString(R.string.day_sync_interval), formatHour(dayStartHour), formatHour(dayEndHour));
        dayRangeLabel.setText(text);

        // Pins are placed by index, using the stored hours unchanged as indices.
        rangeBar.setRangePinsByIndices(dayStartHour, dayEndHour);
        // Pin movement is reported to DayHourRangeChangeListener, and HourLabelFormatter supplies
        // the pin labels; both are given this fragment.
        rangeBar.setOnRangeBarChangeListener(new DayHourRangeChangeListener(this));
        rangeBar.setFormatter(new HourLabelFormatter(this));

        EditText text1 = (EditText)dialogView.findViewById(R.id.txtCalendarTitle);
        text1.setText(title);
        // For an existing calendar the title is also its account name, as used above, so it is
        // locked in edit mode.
        if (!isCreate) {
            text1.setEnabled(false);
        }

        ((CheckBox)dialogView.findViewById(R.id.chkTwoWaySync)).setChecked(twoWaySync);

        // Color palette
        colors = MyApp.getAppContext().getResources().getIntArray(R.array.colors_array);
        List<Integer> colorList = new ArrayList<>();
        for (int idx = 0; idx < colors.length; idx++) {
            colorList.add(colors[idx]);
        }

        // Color swatch
        ImageView swatch = (ImageView)dialogView.findViewById(R.id.imgRect);
        // colorIndex picks the swatch colour from this palette; an out-of-range index throws here.
        int[] swatchColors = MyApp.getAppContext().getResources().getIntArray(R.array.colors_array);
        int color = swatchColors[colorIndex];

        Drawable shapeDrawable = swatch.getDrawable();
        // The swatch's own drawable is tinted in place. The same drawable instance and palette are
        // then handed to ColorSwatchClickListener.
        FileUtils.tintDrawable(shapeDrawable, color);

        swatch.setOnClickListener(new ColorSwatchClickListener(this, swatchColors, shapeDrawable));

        // Views spinner
        Spinner spnViews = (Spinner)dialogView.findViewById(R.id.spnViews);
        TextView txtView = (TextView)dialogView.findViewById(R.id.txtView);
        // In create mode the spinner lists the not-specified entry at position 0, then each view's
        // displayName. Spinner position p therefore matches views.get(p - 1). A null or empty
        // views list leaves only the placeholder.
        if (isCreate) {
            spnViews.setVisibility(View.VISIBLE);
            txtView.setVisibility(View.GONE);

            spnViews.setOnItemSelectedListener(new SyncSourceSelectedListener(this));
            List<String> viewList = new ArrayList<>();
            viewList.add(getString(R.string.not_specified));
            if (views != null && views.size() > 0) {
                for (ViewInfo viewInfo : views) {
                    viewList.add(viewInfo.displayName);
                }
            }
            String[] viewArray = viewList.toArray(new String[viewList.size()]);
            ArrayAdapter<String> viewAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, viewArray);
            viewAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnViews.setAdapter(viewAdapter);
            spnViews.setSelection(0);
        }
        else {
            spnViews.setVisibility(View.GONE);
            txtView.setVisibility(View.VISIBLE);
            // In edit mode the stored view name is shown, or the not-specified text when it is
            // null or empty.
            txtView.setText(org.apache.commons.lang3.StringUtils.isEmpty(viewName) ? getString(R.string.not_specified) : viewName);
        }

        // Earlier Events
        earlierEventsSpinner = (Spinner)dialogView.findViewById(R.id.spnEarlierEvents);
        TextView txtNumPastMonths = (TextView)dialogView.findViewById(R.id.txtNumPastMonths);
        // These texts pair with pastMonthsValues by position, and -1 stands for including all past
        // events.
        String[] pastMonthsTexts = new String[] { "1 month past", "3 months past", "6 months past", "Include All Past Events" };
        pastMonthsValues = new int[] { 1, 3, 6, -1 };
        // Searches for numPastMonths in the table. An unmatched value such as 2 runs idx up to 4,
        // which the check below resets to 0, the one-month entry.
        int idx = 0;
        for (idx = 0; idx < pastMonthsValues.length; idx++) {
            if (numPastMonths == pastMonthsValues[idx]) {
                break;
            }
        }
        if (idx >= pastMonthsValues.length) {
            idx = 0;
        }
        if (isCreate) {
            earlierEventsSpinner.setVisibility(View.VISIBLE);
            txtNumPastMonths.setVisibility(View.GONE);
            earlierEventsSpinner.setOnItemSelectedListener(new EmptySelectionListener(this));
            ArrayAdapter<String> pastMonthsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, pastMonthsTexts);
            pastMonthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            earlierEventsSpinner.setAdapter(pastMonthsAdapter);
            earlierEventsSpinner.setSelection(idx);
        }
        else {
            earlierEventsSpinner.setVisibility(View.GONE);
            txtNumPastMonths.setVisibility(View.VISIBLE);
            txtNumPastMonths.setText(pastMonthsTexts[idx]);
        }

        // Day sync frequency
        Spinner spnDaySync = (Spinner)dialogView.findViewById(R.id.spnCalendarSyncDayInterval);
        // Both interval spinners share these texts. syncIntervalValues are in minutes, so position
        // 5 is 360, shown as 6 hr.
        String[] daySyncPeriodTexts = new String[] { "2 mins", "5 mins", "10 mins", "30 mins", "1 hr", "6 hr", "12 hrs", "24 hrs" };
        syncIntervalValues = new int[] { 2, 5, 10, 30, 60, 360, 720, 1440 };
        // idx is reused from the past-months search. A day interval not in the table falls back to
        // position 0, which is 2 minutes.
        for (idx = 0; idx < syncIntervalValues.length; idx++) {
            if (syncIntervalValues[idx] == syncIntervalDay) {
                break;
            }
        }
        if (idx >= syncIntervalValues.length) {
            idx = 0;
        }
        ArrayAdapter<String> daySyncAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, daySyncPeriodTexts);
        daySyncAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDaySync.setAdapter(daySyncAdapter);
        spnDaySync.setSelection(idx);

        // Night sync frequency
        Spinner spnNightSync = (Spinner)dialogView.findViewById(R.id.spnCalendarSyncNightInterval);
        // The night spinner uses the same value table and the same fallback to position 0 as the
        // day spinner.
        for (idx = 0; idx < syncIntervalValues.length; idx++) {
            if (syncIntervalValues[idx] == syncIntervalNight) {
                break;
            }
        }
        if (idx >= syncIntervalValues.length) {
            idx = 0;
        }
        ArrayAdapter<String> nightSyncAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, daySyncPeriodTexts);
        nightSyncAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnNightSync.setAdapter(nightSyncAdapter);

        spnNightSync.setSelection(idx);

        // Reminder minutes
        reminderSpinner = (Spinner)dialogView.findViewById(R.id.spnReminderMinutes);
        // These texts pair with reminderValues by position. -1 stands for None and the rest are
        // minutes, so "2 days" is 1440 * 2 = 2880.
        String[] reminderMinuteTexts = new String[] { getString(R.string.none), "0 mins", "1 min", "5 mins", "10 mins", "15 mins", "20 mins", "25 mins", "30 mins", "45 mins", "1 hr",
            "2 hr", "3 hrs", "12 hrs", "24 hrs", "2 days", "1 week" };
        reminderValues = new int[] { -1, 0, 1, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 720, 1440, 1440 * 2, 1440 * 7 };
        // Reminder minutes not found in the table fall back to position 0, None.
        for (idx = 0; idx < reminderValues.length; idx++) {
            if (reminderValues[idx] == reminderMinutes) {
                break;
            }
        }
        if (idx >= reminderValues.length) {
            idx = 0;
        }

        ArrayAdapter<String> reminderAdapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, reminderMinuteTexts);
        reminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reminderSpinner.setAdapter(reminderAdapter);
        reminderSpinner.setSelection(idx);

        // Position 0 is None, so a stored index i shows at spinner position i + 1, and -1 selects
        // None.
        ExtendedSpinner spnCategoryFields = (ExtendedSpinner)dialogView.findViewById(R.id.spnCategoryFields);
        spnCategoryFields.setOnItemSelectedListener(new CalendarSpinnerListener(this));
        List<String> categoryList = new ArrayList<>();
        categoryList.add(getString(R.string.none));
        if (categoryFields != null && categoryFields.size() > 0) {
            for (CategoryField categoryField : categoryFields) {
                categoryList.add(categoryField.displayName);
            }
        }
        String[] categoryArray = categoryList.toArray(new String[categoryList.size()]);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, categoryArray);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCategoryFields.setAdapter(categoryAdapter);
        spnCategoryFields.selectPosition(categoryFieldIndex + 1, true, true);
        // When categoryFieldIndex is 0 or more, categoryFields must be non-null and longer than
        // that index, or get throws.
        selectedCategoryField = categoryFieldIndex >= 0 ? categoryFields.get(categoryFieldIndex) : null;

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setIcon(0) leaves the dialog without an icon. The positive button's listener set here is
        // replaced in onStart once the dialog is shown.
        builder.setIcon(0).setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(R.string.save, new CancelDialogClickListener(this))
                .setNegativeButton(R.string.cancel, new SaveDialogClickListener(this, text1));

        return builder.create();
    }

    /**
     * Runs before onCreateDialog, so targetListener, requestCode, iconSizePx and colorIndexMap are
     * ready when the dialog is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetListener = (ConfirmDialogFragment.ConfirmCallback) getTargetFragment();
        this.requestCode = getTargetRequestCode();

        iconSizePx = (int)FileUtils.dpToPixels(24.0F, getContext());

        colorIndexMap = new HashMap<>();
        int[] colors = MyApp.getAppContext().getResources().getIntArray(R.array.colors_array);
        for (int idx = 0; idx < colors.length; idx++) {
            colorIndexMap.put(colors[idx], idx);
        }
    }

    /**
     * Packs every setting under the keys that onCreateDialog reads back. The lists travel as
     * parcelables and the colour map as a Serializable, so the settings survive fragment
     * recreation.
     */
    public static CalendarSyncDialogFragment newInstance(boolean isCreate, String title, int dayStartHour, int dayEndHour, int syncIntervalDay, int syncIntervalNight,
                                                         int colorIndex, boolean twoWaySync, int reminderMinutes, ArrayList<CategoryField> categoryFields,
                                                         int categoryFieldIndex, HashMap<String, Integer> categoryItemColors, ArrayList<ViewInfo> views,
                                                         String viewName, int numPastMonths) {
        CalendarSyncDialogFragment frag = new CalendarSyncDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("is_create", isCreate);
        args.putInt("day_start_hour", dayStartHour);
        args.putInt("day_end_hour", dayEndHour);
        args.putInt("sync_interval_day", syncIntervalDay);
        args.putInt("sync_interval_night", syncIntervalNight);
        args.putInt("color_index", colorIndex);
        args.putBoolean("two_way_sync", twoWaySync);
        args.putInt("reminder_minutes", reminderMinutes);
        args.putParcelableArrayList("category_fields", categoryFields);
        args.putInt("category_field_index", categoryFieldIndex);
        args.putSerializable("category_item_colors", categoryItemColors);
        args.putParcelableArrayList("views", views);
        args.putString("view_name", viewName);
        args.putInt("num_past_months", numPastMonths);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Declining the category colour dialog leaves categoryItemColors as it was.
     */
    @Override
    public void onDeclined(Bundle args, int requestCode) {
    }

    /**
     * Only request code 33, set in showEventColorsDialog, is handled. The map returned in args
     * replaces categoryItemColors and must be present, or the loop throws NullPointerException.
     */
    @Override
    public void onConfirmed(Bundle args, int requestCode) {
        if (requestCode == 33) {
            categoryItemColors = (HashMap<String, Integer>)args.getSerializable("category_item_colors");

            for (Map.Entry<String, Integer> pair : categoryItemColors.entrySet()) {
                String categoryValue = pair.getKey();
                int color = pair.getValue();
            }
        }
    }

    /**
     * Opens the colours dialog of the chosen category field.
     */
    void showCategoryColors(CategoryField selectedCategoryField, HashMap<String, Integer> itemColorMap, int defaultColor) {
        showEventColorsDialog(selectedCategoryField, itemColorMap, defaultColor);
    }

    private void showEventColorsDialog(CategoryField selectedCategoryField, HashMap<String, Integer> itemColorMap, int defaultColor) {
        // This fixed tag identifies the colour dialog in the fragment manager.
        String tag = "Event Colors_dialog";
        // The dialog receives the chosen field, its current item colour map and the given default
        // colour.
        CategoryColorDialog dialog = CategoryColorDialog.newInstance(selectedCategoryField, itemColorMap, defaultColor);
        // Code 33 routes this dialog's result back to onConfirmed/onDeclined here.
        dialog.setTargetFragment(this, 33);
        dialog.show(getFragmentManager(), tag);
    }
}
