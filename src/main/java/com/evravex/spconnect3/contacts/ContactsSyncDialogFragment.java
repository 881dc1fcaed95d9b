/*
 * Shows the dialog for creating or editing a contacts sync: title, daytime hour range, day and
 * night sync intervals and a two-way flag. newInstance packs the settings into fragment arguments,
 * and onCreateDialog reads them back into the views. DayRangeChangeListener keeps dayStartHour and
 * dayEndHour current as the range bar moves. onStart rewires Save to SyncSettingsSaveListener,
 * which returns the chosen values through listener.onConfirmed. Cancel goes through
 * DialogSaveClickListener to onDeclined.
 */
package com.evravex.spconnect3.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evravex.spconnect3.BaseDialogFragment;
import com.evravex.spconnect3.ConfirmDialogFragment;
import com.evravex.spconnect3.R;
import com.appyvet.rangebar.RangeBar;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ContactsSyncDialogFragment extends BaseDialogFragment {
    private boolean isCreate;
    /**
     * Target request code, passed back with every result; SyncSettingsSaveListener skips its
     * duplicate-name check when this is 30.
     */
    public int mode;
    private int siteId;
    private String listId;
    private String title;
    /**
     * Hours shown by the range bar pins, where pin index and hour are the same number;
     * DayRangeChangeListener updates them live and they are read when saving.
     */
    int dayStartHour;
    int dayEndHour;
    private int dayIntervalMinutes;
    private int nightIntervalMinutes;
    private boolean twoWaySync;
    /**
     * Receiver of save and cancel results; it stays null until onActivityCreated, and both result
     * paths do nothing while it is null.
     */
    public ConfirmDialogFragment.ConfirmCallback listener = null;
    /**
     * Minutes for each spinner entry, parallel to the label array built in onCreateDialog, so a
     * spinner position indexes straight into it.
     */
    int[] intervalOptions;
    TextView dayRangeLabel;
    View dialogView;

    public ContactsSyncDialogFragment() {
        super();
    }

    /**
     * Formats an hour of day as a 12-hour label with Joda-Time, e.g. 17 gives "5 PM" in an English
     * locale; today's date only carries the hour.
     */
    String formatHour(int hour) {
        String text = String.valueOf(hour);
        DateTime instant = DateTime.now().withHourOfDay(hour);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("h a");
        return formatter.print(instant);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // DialogFragment shows its dialog inside super.onStart(), so the buttons exist only after
        // that call.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null)
        {
            Button positiveButton = (Button) d.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the button's view listener bypasses AlertDialog's automatic dismiss, so
            // the dialog can stay open when a duplicate name is rejected.
            positiveButton.setOnClickListener(new SyncSettingsSaveListener(this, d));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.isCreate = getArguments().getBoolean("is_create");
        this.siteId = getArguments().getInt("site_id");
        this.listId = getArguments().getString("list_id");
        this.title = getArguments().getString("title");
        this.dayStartHour = getArguments().getInt("day_start_hour");
        this.dayEndHour = getArguments().getInt("day_end_hour");
        this.dayIntervalMinutes = getArguments().getInt("sync_interval_day");
        this.nightIntervalMinutes = getArguments().getInt("sync_interval_night");
        this.twoWaySync = getArguments().getBoolean("two_way_sync");

        this.dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.contacts_sync_create, null);
        EditText txtContactsTitle = (EditText) this.dialogView.findViewById(R.id.txtContactsTitle);
        txtContactsTitle.setText(this.title);
        // A new sync selects the proposed title for quick replacement; an existing sync cannot
        // have its title edited.
        if (this.isCreate)
            txtContactsTitle.setSelectAllOnFocus(true);
        else
            txtContactsTitle.setEnabled(false);

        RangeBar rangeBar = (RangeBar) this.dialogView.findViewById(R.id.rangebar);
        dayRangeLabel = (TextView) this.dialogView.findViewById(R.id.lblDay);
        String text = String.format("%s (%s - %s)", getString(R.string.day_sync_interval), formatHour(dayStartHour), formatHour(dayEndHour));
        dayRangeLabel.setText(text);
        // Pins are placed by index, which equals the hour: start 9 and end 17 put the pins on
        // indices 9 and 17.
        rangeBar.setRangePinsByIndices(this.dayStartHour, this.dayEndHour);

        rangeBar.setOnRangeBarChangeListener(new DayRangeChangeListener(this));
        rangeBar.setFormatter(new HourLabelFormatter(this));

        CheckBox chkTwoWaySync = (CheckBox) this.dialogView.findViewById(R.id.chkTwoWaySync);
        chkTwoWaySync.setChecked(this.twoWaySync);

        Spinner spnDayInterval = (Spinner) this.dialogView.findViewById(R.id.spnContactsSyncDayInterval);
        String[] intervals = new String[]{"2 mins", "5 mins", "10 mins", "30 mins", "1 hr", "6 hr", "12 hrs", "24 hrs"};
        this.intervalOptions = new int[]{2, 5, 10, 30, 60, 360, 720, 1440};
        // A saved interval that is not in the list leaves index 0, so the spinner falls back to "2
        // mins"; 60 matches index 4, "1 hr".
        int spnIntervalIndex = 0;
        for (int i = 0; i < this.intervalOptions.length; i++)
            if (intervalOptions[i] == dayIntervalMinutes) {
                spnIntervalIndex = i;
                break;
            }

        ArrayAdapter<String> spnArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, intervals);
        spnArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDayInterval.setAdapter(spnArrayAdapter);
        spnDayInterval.setSelection(spnIntervalIndex);

        Spinner spnNightInterval = (Spinner) this.dialogView.findViewById(R.id.spnContactsSyncNightInterval);
        // The index is reset so that a miss in the night lookup also falls back to the first
        // entry.
        spnIntervalIndex = 0;
        for (int i = 0; i < this.intervalOptions.length; i++)
            if (intervalOptions[i] == nightIntervalMinutes) {
                spnIntervalIndex = i;
                break;
            }

        spnArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, intervals);
        spnArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnNightInterval.setAdapter(spnArrayAdapter);
        spnNightInterval.setSelection(spnIntervalIndex);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // The Save listener given here is a placeholder that onStart replaces.
        AlertDialog dlg = b
                .setIcon(0)
                .setView(this.dialogView)
                .setCancelable(true)
                .setPositiveButton(R.string.save, new PositiveNoOpClickListener(this))
                .setNegativeButton(R.string.cancel, new DialogSaveClickListener(this, txtContactsTitle))
                .create();

        return dlg;
    }

    /**
     * Packs every setting into the argument Bundle so it survives fragment recreation and is read
     * back in onCreateDialog under the same keys.
     */
    public static ContactsSyncDialogFragment newInstance(boolean isCreate, int siteId, String listId, String title, int syncDayStartHour, int syncDayEndHour, int syncIntervalMinutes, int syncIntervalMinutesNight, boolean twoWaySync) {
        ContactsSyncDialogFragment frag = new ContactsSyncDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_create", isCreate);
        args.putInt("site_id", siteId);
        args.putString("list_id", listId);
        args.putString("title", title);
        args.putInt("day_start_hour", syncDayStartHour);
        args.putInt("day_end_hour", syncDayEndHour);
        args.putInt("sync_interval_day", syncIntervalMinutes);
        args.putInt("sync_interval_night", syncIntervalMinutesNight);
        args.putBoolean("two_way_sync", twoWaySync);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The target fragment must implement ConfirmCallback or this cast throws; with no target
        // the result is null, which turns off result delivery.
        this.listener = (ConfirmDialogFragment.ConfirmCallback) getTargetFragment();
        this.mode = getTargetRequestCode();
    }
}
