/*
 * Shows a fixed menu of three sync options and opens the chosen screen as a child fragment.
 * SyncRowAdapter draws the rows, and SyncMenuItemClickListener maps a tapped position to one of
 * the open methods. Each of these starts its target fragment with this fragment as source and an
 * empty argument bundle. The list view is found in onActivityCreated, so rootView must already be
 * inflated by onCreateView.
 */
package com.evravex.spconnect3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class SyncFragment extends BaseFragment2 {
    private ListView listView;
    private View rootView;

    private class SyncRowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count is fixed, and positions 0, 1 and 2 must match the ones
            // SyncMenuItemClickListener handles.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public SyncRowAdapter() {
            super();

        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Reuses a recycled row when one is given, but looks up its views again on every call.
            View view = row;
            if (row == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.sync_fragment_row, parent, false);
            }
            ImageView imgDocType = (ImageView) view.findViewById(R.id.imgDocType);
            TextView txtDescription = (TextView) view.findViewById(R.id.txtDescription);

            if (position == 0) {
                imgDocType.setImageResource(R.drawable.calendar);
                txtDescription.setText(R.string.calendar_sync);
            }else if (position == 1) {
                imgDocType.setImageResource(R.drawable.ic_contacts_teal_36dp);
                txtDescription.setText(R.string.contacts_sync);
            }else if (position == 2) {
                imgDocType.setImageResource(R.drawable.ic_ondemand_video_teal_500_36dp);
                txtDescription.setText(R.string.show_sync_video);
            }

            return view;
        }
    }


    /**
     * Row 2 leads here and opens SyncVideosFragment.
     */
    final void openDocumentsSync() {

        Bundle paramBundle = new Bundle();
        startFragment(this, SyncVideosFragment.class.getName(), paramBundle);

    }

    final void openCalendarSync() {
        Bundle paramBundle = new Bundle();
        startFragment(this, com.evravex.spconnect3.calendar.SyncedCalendarsFragment.class.getName(), paramBundle);
    }

    final void openContactsSync() {
        Bundle paramBundle = new Bundle();
        startFragment(this, com.evravex.spconnect3.contacts.SyncedContactsFragment.class.getName(), paramBundle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.sync_fragment, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout must contain a ListView with the platform id android.R.id.list.
        this.listView = ((ListView) this.rootView.findViewById(android.R.id.list));
        this.listView.setOnItemClickListener(new SyncMenuItemClickListener(this));
        this.listView.setAdapter(new SyncRowAdapter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle() { return "Sync Data"; }
}
