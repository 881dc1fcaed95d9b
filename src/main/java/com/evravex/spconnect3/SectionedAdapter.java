package com.evravex.spconnect3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens several adapters into one list, in the order they were added, with a header row before
 * each section. A section has its own key, because titles (site names) may repeat. Header rows are
 * view type 0 and can't be selected; the rows of the sections keep their adapters' items and view
 * types (1 to viewTypeCount).
 */
public class SectionedAdapter extends BaseAdapter {
    private final Context context;
    private final int viewTypeCount;
    private final List<String> keys = new ArrayList<String>();
    private final List<String> titles = new ArrayList<String>();
    private final List<Adapter> sections = new ArrayList<Adapter>();

    /**
     * viewTypeCount is the number of view types the sections use, headers not counted.
     */
    public SectionedAdapter(Context context, int viewTypeCount) {
        this.context = context;
        this.viewTypeCount = viewTypeCount;
    }

    /**
     * Adds a section at the end; a section with a key already present takes its place.
     */
    public void addSection(String key, String title, Adapter adapter) {
        int index = keys.indexOf(key);
        if (index >= 0) {
            titles.set(index, title);
            sections.set(index, adapter);
        } else {
            keys.add(key);
            titles.add(title);
            sections.add(adapter);
        }
        notifyDataSetChanged();
    }

    /**
     * The same as addSection.
     */
    public void a(String key, String title, Adapter adapter) {
        addSection(key, title, adapter);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections)
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0)
                return titles.get(i);
            if (position < size)
                return adapter.getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        for (Adapter adapter : sections) {
            int size = adapter.getCount() + 1;
            if (position == 0)
                return 0;
            if (position < size)
                return adapter.getItemViewType(position - 1);
            position -= size;
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                TextView header = (TextView) convertView;
                if (header == null)
                    header = (TextView) LayoutInflater.from(context).inflate(R.layout.list_header, parent, false);
                header.setText(titles.get(i));
                return header;
            }
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);
            position -= size;
        }
        return null;
    }
}
