package com.evravex.spconnect3;

import android.content.Context;
import android.widget.Adapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SectionedAdapter whose sections have their own keys, because titles (site names) may repeat,
 * and a fixed number of row view types.
 */
public class KeyedSectionedAdapter extends SectionedAdapter {
    private final Map<String, String> titles = new LinkedHashMap<String, String>();

    /**
     * viewTypeCount is the number of view types the sections use, headers not counted.
     */
    public KeyedSectionedAdapter(Context context, int viewTypeCount) {
        super(context);
        // One more type is added for the section headers, so 2 row types give 3.
        viewTypeCountOverride = viewTypeCount + 1;
    }

    /**
     * Adds a section at the end; a section with a key already present takes its place.
     */
    public void addSection(String key, String title, Adapter adapter) {
        titles.put(key, title);
        sections.put(key, adapter);
        headerAdapter.clear();
        // Headers are rebuilt from all titles in key-insertion order; a replaced key keeps its
        // original place in titles.
        headerAdapter.addAll(titles.values());
        notifyDataSetChanged();
    }
}
