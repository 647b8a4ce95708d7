/*
 * Builds side-menu rows from ImageTeaser items, using a logo layout for any item whose title
 * contains TitelLogo and a caption-and-icon layout for the rest. Rows are recycled through a
 * ViewHolder kept in each row's tag, and getItemViewType keeps the two layouts apart so a recycled
 * row has the views it needs. setInflater must be called before the first getView, since rows are
 * inflated only through that inflater. Icons are loaded with Glide, with placeholder and error
 * images chosen by title.
 */
package com.nortetra.app.android.GIPS.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetra.app.android.GIPS.model.ImageTeaser;
import com.nortetra.app.android.gips.twl.R;

import java.util.List;

public class SideMenuListAdapter extends ArrayAdapter<ImageTeaser>
{
    private final String tag="HRSideMenuListAdapter";

    static class ViewHolder
    {
        public TextView title;
        public ImageView icon;
    }

    protected LayoutInflater inflater;
    protected List<ImageTeaser> items;

    private Context context;

    public SideMenuListAdapter(Context context, int resource, List<ImageTeaser> items)
    {
        super(context, resource, items);
        this.items = items;
        this.context=context;
    }

    public void setInflater(LayoutInflater inflater)
    {
        this.inflater = inflater;
    }

    /**
     * Logo rows and item rows have different layouts, so the list recycles each only for its own kind.
     */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Uses the same TitelLogo test as getView's layout choice, so the type and the inflated
        // layout always agree.
        return items.get(position).getTitle().contains("TitelLogo") ? 1 : 0;
    }

    /**
     * Holds the holder of the row most recently built or recycled; getView reassigns it on every
     * call before using it.
     */
    private ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        ImageTeaser Teaser = items.get(position);
        if (row==null)
        {
            // Logo holders get no title view, which the caption step below checks for.
            if (Teaser.getTitle().contains("TitelLogo"))
            {
                row=inflater.inflate(R.layout.side_menu_header_view, parent, false);

                holder = new ViewHolder();

                holder.icon = (ImageView) row.findViewById(R.id.side_menu_header_image);
            }
            else
            {
                row=inflater.inflate(R.layout.side_menu_item_view, parent, false);

                holder = new ViewHolder();
                holder.title = (TextView) row.findViewById(R.id.side_item_txtTitle);
                holder.icon = (ImageView) row.findViewById(R.id.side_item_image);
            }
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }

        // Captions are set only for non-logo rows, and the font name and size resources are
        // reapplied on every call.
        if (!Teaser.getTitle().contains("TitelLogo"))
        {
            //Captions
            if (holder.title!=null)
            {
                holder.title.setText(Teaser.getTitle());

                if (context.getString(R.string.STYLE_FONT_NAME).length()>0)
                {
                    Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.STYLE_FONT_NAME));
                    holder.title.setTypeface(tf);
                    holder.title.setAllCaps(false);
                }

                if (context.getString(R.string.STYLE_FONT_SIZE).length()>0) holder.title.setTextSize(Float.valueOf(context.getString(R.string.STYLE_FONT_SIZE)));
            }
        }

        //Picture
        String url = Teaser.getImageUrl();
        // Resetting to the default image first keeps a recycled row from showing the previous
        // item's picture while Glide loads.
        holder.icon.setImageResource(R.mipmap.photo_default);

        // An exact Einstellungen title gets the settings icon, a logo row gets a 256 px image, any
        // other title containing Einstellungen or Informationen gets the info icon, and all others
        // get the default photo. For example, Benutzer Einstellungen lands in the info branch
        // because it is not an exact match.
        if (Teaser.getTitle().contains("Einstellungen") || Teaser.getTitle().contains("Informationen") || Teaser.getTitle().contains("TitelLogo"))
        {
            if (!Teaser.getTitle().equalsIgnoreCase("Einstellungen"))
            {
                if (Teaser.getTitle().contains("TitelLogo"))
                {
                    // Loads a fixed string instead of the teaser's URL, with the launcher icon as
                    // its error image.
                    com.bumptech.glide.Glide.with(getContext())
                            .load("errorload").asBitmap().override(256, 256).fitCenter().error(R.mipmap.ic_launcher).into(holder.icon);
                }
                else
                    com.bumptech.glide.Glide.with(getContext())
                            .load(url).asBitmap().placeholder(R.mipmap.side_menu_info2x).override(74, 74).fitCenter().error(R.mipmap.side_menu_info2x).into(holder.icon);
            }
            else
                com.bumptech.glide.Glide.with(getContext())
                        .load(url).asBitmap().placeholder(R.mipmap.side_menu_settings2x).error(R.mipmap.side_menu_settings2x).override(74, 74).fitCenter().into(holder.icon);
        }
        else
            com.bumptech.glide.Glide.with(getContext())
                    .load(url).asBitmap().placeholder(R.mipmap.photo_default).error(R.mipmap.photo_default).override(74, 74).fitCenter().into(holder.icon);
        return row;
    }
}
