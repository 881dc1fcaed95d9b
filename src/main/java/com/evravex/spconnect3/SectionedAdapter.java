/*
 * Joins several child adapters into one list, each preceded by a header row showing the section's
 * name. Every position method walks the sections in insertion order, subtracting each section's
 * size (its child count plus one for the header) until the position falls inside one. Header rows
 * report view type 0 and are disabled, so a child row whose adapter reports type 0 is disabled
 * too; other child rows pass through their adapter's item, type and view.
 */
package com.evravex.spconnect3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter
{
    /**
     * Insertion order, which every position walk relies on, is kept by the LinkedHashMap; a
     * repeated name replaces the earlier adapter in its old place.
     */
    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
    public final ArrayAdapter<String> headerAdapter;
    /**
     * -1 means the count is computed from the sections; any other value is returned unchanged.
     */
    public int viewTypeCountOverride = -1;
    
    public SectionedAdapter(Context context)
    {
        headerAdapter = new ArrayAdapter<String>(context,R.layout.list_header, new ArrayList<String>());
    }

    public void addSection(String section, Adapter adapter)
    {
        headerAdapter.add(section);
        sections.put(section, adapter);
    }

    @Override
    public int getCount()
    {
        // Sections of 2 and 3 items give 3 + 4 = 7 rows.
        int total = 0;

        for(Adapter adapter : sections.values())
            total += adapter.getCount() + 1;

        return total;
    }

    @Override
    public Object getItem(int position)
    {
        // With A (2 items) then B (3 items), position 4 is not 0 and not below A's size 3, so it
        // becomes 1; in B, 1 < 4 returns B's item 0.
        for(Object section : this.sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) return section;
            if(position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        // Positions past the last row give null.
        return null;
    }

    @Override
    public int getItemViewType(int position)
    {
        for(Object section : this.sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) return 0;
            if(position < size) return adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
      // An out-of-range position yields -1 and so counts as enabled.
      return (getItemViewType(position) != 0);
    }
    
    @Override
    public int getViewTypeCount()
    {
    	if (this.viewTypeCountOverride != -1)
    		return this.viewTypeCountOverride;
    	
        // One type is reserved for headers before the children's counts are added.
        int type = 1;
        for(Adapter adapter : this.sections.values())
        {            
			type += adapter.getViewTypeCount();
        }
        return type;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int sectionnum = 0;
        for(Object section : this.sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // sectionnum indexes headerAdapter, filled in the same order as sections.
            if(position == 0) return headerAdapter.getView(sectionnum, convertView, parent);
            if(position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // The flat position is the id, so ids shift whenever a section grows or shrinks.
        return position;
    }
    
    

}
