/*
 * Joins several child adapters into one ListView list, with a header row from headerAdapter before
 * each section's rows. Sections live in an insertion-ordered map keyed by title, and the header
 * adapter receives the titles in the same order, so the n-th key's header is header n. Each lookup
 * walks the sections, subtracting a section's size (its count plus one for the header) from the
 * position until the position falls inside one. Headers have view type 0, and child view types are
 * offset per section so recycled views never cross between child adapters.
 */
package com.nortetra.app.android.GIPS.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortetra.app.android.GIPS.model.ImageTeaser;
import com.nortetra.app.android.GIPS.model.Section;
import com.nortetra.app.android.gips.twl.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionedListAdapter extends BaseAdapter
{
    private final String tag="HRSideMenuListViewAda";

    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
    public final ArrayAdapter<String> headerAdapter;

    private Context context;

    public List<ImageTeaser> entries = null;

    public SectionedListAdapter(Context context)
    {
        super();
        this.context=context;

        // Styles header rows from string and boolean resources each time one is shown. Here
        // position is the section index, not the flat list position.
        headerAdapter = new ArrayAdapter<String>(context,R.layout.list_header_side)
        {
            @Override
            public View getView(int position, View view, ViewGroup parent)
            {
                View header = super.getView(position,view,parent);

                TextView headerText = (TextView) header.findViewById(R.id.list_header_title);

                if (context.getString(R.string.STYLE_FONT_NAME).length()>0)
                {
                    Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.STYLE_FONT_NAME));
                    headerText.setTypeface(tf);
                    headerText.setAllCaps(false);
                }

                // The size string is parsed as a float, so a non-numeric value throws
                // NumberFormatException.
                if (context.getString(R.string.STYLE_FONT_SIZE).length()>0) headerText.setTextSize(Float.valueOf(context.getString(R.string.STYLE_FONT_SIZE)));

                // With a title logo configured, the first section's header is hidden and the
                // others are shown. Visibility is set both ways because header views are recycled.
                if (context.getResources().getBoolean(R.bool.HAS_SIDE_MENU_TITLELOGO))
                {
                    if (position==0)
                        header.setVisibility(View.GONE);
                    else
                        header.setVisibility(View.VISIBLE);
                }

                return header;
            }
        };
    }

    /**
     * The header title is added in the same call as the map entry, so both keep the order that
     * getView relies on.
     */
    public void addSection(Section section, Adapter _entries)
    {
        if (section.getTitle().length()==0) section.setTitle("");
        headerAdapter.add(section.getTitle());
        sections.put(section.getTitle(), _entries);
    }

    /**
     * Each section adds one header row, so sections of 3 and 2 items give 3+1+2+1 = 7 rows.
     */
    public int getCount()
    {
        int total=0;
        for (Adapter adapter : sections.values())
            total += adapter.getCount()+1;
        return total;
    }

    /**
     * Returns the section title for a header row, the child item otherwise, and null past the end.
     * With sections of 3 and 2 items, position 5 minus the first section's 4 rows leaves 1, which
     * is item 0 of the second section.
     */
    @Override
    public Object getItem(int position)
    {
        for (Object section : sections.keySet())
        {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount()+1;

            if (position==0)
                return section;
            if (position<size)
                return adapter.getItem(position-1);

            position-=size;
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Each section's types start after those of earlier sections. With a first section of 2 types
     * and a second of 1, the first uses 1 and 2 and the second uses 3. A position past the end
     * gives -1.
     */
    @Override
    public int getItemViewType(int position)
    {
        int type=1;
        for (Object section : this.sections.keySet())
        {
            Adapter adapter=sections.get(section);
            int size = adapter.getCount()+1;

            if (position==0)
                return 0;
            if (position<size)
                return type+adapter.getItemViewType(position-1);

            position-=size;
            type+=adapter.getViewTypeCount();
        }
        return -1;
    }

    /**
     * The recycler hands over a convertView of this row's view type, so it can go straight to the
     * header or child adapter that built views of that type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int sectIndex=0;
        for (Object section : this.sections.keySet())
        {
            Adapter adapter=sections.get(section);
            int size = adapter.getCount()+1;

            if (position==0)
                return headerAdapter.getView(sectIndex,convertView,parent);
            if (position<size)
                return adapter.getView(position-1,convertView,parent);

            position-=size;
            sectIndex++;
        }
        return null;
    }

    /**
     * One type for headers plus every child's types, matching the offsets in getItemViewType:
     * children with 2 and 1 types give 4.
     */
    @Override
    public int getViewTypeCount()
    {
        int total=1;
        for (Adapter adapter : sections.values())
            total+=adapter.getViewTypeCount();
        return total;
    }

    /**
     * Header rows cannot be clicked. A position past the end gets type -1 and counts as enabled.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return (getItemViewType(position) !=0);
    }
}
