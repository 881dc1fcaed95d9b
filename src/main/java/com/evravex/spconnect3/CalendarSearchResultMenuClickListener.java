package com.evravex.spconnect3;

import android.view.View;

class CalendarSearchResultMenuClickListener implements View.OnClickListener {
    final CalendarFragment.SearchResultAdapter adapter;

    /**
     * The adapter's fragment must still be attached at click time, or getActivity() returns null.
     */
    CalendarSearchResultMenuClickListener(CalendarFragment.SearchResultAdapter searchResultAdapter) {
        adapter = searchResultAdapter;
    }

    @Override
    public void onClick(View v) {
        // Opens the context menu registered for the clicked view, through the fragment's activity.
        adapter.calendarFragment.getActivity().openContextMenu(v);
    }
}
