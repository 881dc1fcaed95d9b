/*
 * Shows a list of calendar events in an alert dialog and reports the event the user taps.
 * newInstance packs the title, events and a params bundle into the arguments. onCreateDialog reads
 * them back, builds the list with an adapter showing each event's title, time and location, and
 * wires up the row and close handlers. The target fragment, read in onActivityCreated, becomes the
 * selection listener, so a target that is set must implement EventSelectListener.
 */
package com.evravex.spconnect3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EventListDialogFragment extends android.support.v4.app.DialogFragment {
    /**
     * Copied from the target request code in onActivityCreated.
     */
    public int requestCode;

    /**
     * Filled from the arguments in onCreateDialog; the click handler indexes it by row position,
     * so it must match the adapter's rows.
     */
    public ArrayList<CalendarSlot> events;

    public ListView listView;

    public ArrayAdapter<CalendarSlot> adapter;

    /**
     * Null until onActivityCreated, and stays null when no target fragment is set; a tap then only
     * dismisses the dialog.
     */
    public EventSelectListener listener = null;

    public static EventListDialogFragment newInstance(String title, ArrayList<CalendarSlot> events, Bundle params) {

        EventListDialogFragment fragment = new EventListDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putParcelableArrayList("events", events);
        args.putBundle("params", params);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException if the target fragment does not implement
        // EventSelectListener.
        listener = (EventSelectListener) getTargetFragment();
        requestCode = getTargetRequestCode();

    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle extra = getArguments().getBundle("params");

        String title = getArguments().getString("title");
        events = getArguments().getParcelableArrayList("events");

        // A missing events argument falls back to an empty list, so the adapter gets no null and
        // the empty view shows.
        if (events == null)
            events = new ArrayList<CalendarSlot>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.event_list_items_activity, null);

        listView = (ListView) view.findViewById(R.id.listView1);

        // fill listview
        View emptyView = view.findViewById(R.id.empty);

        // The ListView shows this view instead of rows while the adapter has no items.
        listView.setEmptyView(emptyView);

        adapter =  new EventListAdapter(getActivity(), R.layout.event_for_day, events);

        listView.setAdapter(adapter);

        builder.setTitle(title);

        builder.setView(view)
                .setPositiveButton(R.string.close, new EventListCloseClickListener(this));

        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new EventItemClickListener(this));

        return dialog;
    }

    public interface EventSelectListener {
        void onEventSelected(CalendarSlot event);
    }

    /**
     * Binds each event's title, time range and location into event_for_day rows, reusing recycled
     * row views.
     */
    private class EventListAdapter extends ArrayAdapter<CalendarSlot> {

        private LayoutInflater inflater;

        private Context context;

        public EventListAdapter(Context ctx, int textViewResourceId, List<CalendarSlot> items) {
            super(ctx, textViewResourceId, items);

            // Cache the LayoutInflater to avoid asking for a new one each time.
            context = ctx;
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflating with the parent and false gives the row the parent's layout params
                // without attaching it; the ListView attaches it.
                convertView = inflater.inflate(R.layout.event_for_day, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.txtTitle);

            CalendarSlot event = getItem(position);

            title.setText(event.item.title);

            TextView eventTime = (TextView) convertView.findViewById(R.id.txtEventTime);

            // All-day events show a fixed label; others show start to end as times only, formatted
            // for the device's locale.
            if (event.isAllDay())
                eventTime.setText(getString(R.string.all_day));
            else
                eventTime.setText(DateUtils.formatDateRange(getActivity(), event.start.toDate().getTime(), event.end.toDate().getTime(), DateUtils.FORMAT_SHOW_TIME));


            TextView eventPlace = (TextView) convertView.findViewById(R.id.txtEventLocation);
            // The location text is set even when it is null or empty, so a recycled row never
            // keeps an older event's place.
            eventPlace.setText(event.item.location);


            return convertView;

        }

    }
}
