/*
 * Array adapter for spinner entries whose drop-down rows are centred text on a white background.
 * The first entry is collapsed so it barely shows in the open list, while the other entries get a
 * fixed row height.
 */
package com.nortetra.app.android.GIPS.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DropDownAdapter extends ArrayAdapter<String> {
    private int resource;
    /**
     * Must be set through setInflater before the drop-down opens, because getDropDownView inflates
     * rows with it without a null check.
     */
    protected LayoutInflater inflater;

    public DropDownAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.resource = textViewResourceId;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView text;

        if (convertView == null) {
            view = this.getInflater().inflate(this.resource, parent, false);
        } else {
            view = convertView;
        }

        // The resource's root view must be a TextView, since the whole row is cast to one.
        text = (TextView) view;
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Color.WHITE);

        String item = getItem(position);
        text.setText(item);

        // The first entry is collapsed to a height of one pixel
        ViewGroup.LayoutParams params;
        if(position == 0){
            params = text.getLayoutParams();
            params.height=1;
        } else {
            params = text.getLayoutParams();
            // All other entries get a fixed height of 96 pixels. Because the height is set on
            // every call, a recycled row that once held entry 0 does not stay collapsed.
            params.height=96;
        }
        text.setLayoutParams(params);

        return view;
    }
}
