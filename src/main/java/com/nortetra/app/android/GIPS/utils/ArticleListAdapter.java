/*
 * Binds Item objects to list rows and picks one of several row layouts from three settings:
 * itemStyle, dateFormat and listType. getView inflates the chosen layout once, keeps its child
 * views in an ArticleViewHolder stored as the row's tag, and reads them back from the tag when a
 * row is recycled. It then fills the row. Banner images and thumbnails load through Glide with a
 * shared placeholder, teasers may be split over two lines, and the item's Calendar date is shown
 * either as formatted text or as a day number plus month abbreviation. The settings fields are
 * protected and not set by the constructor, so they must be assigned before the first getView
 * call.
 */
package com.nortetra.app.android.GIPS.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortetra.app.android.GIPS.model.Item;
import com.nortetra.app.android.gips.twl.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ArticleListAdapter extends ArrayAdapter<Item> {
    /**
     * Used for every row inflation without a null check, so it must be set before the list is
     * shown.
     */
    protected LayoutInflater inflater;
    /**
     * getView reads rows from this list by position, not from the ArrayAdapter's own storage,
     * which the constructor leaves empty.
     */
    protected List<Item> items;
    /**
     * Compared ignoring case. "Banner" selects the banner layout, "TitelVerlinkt" reduces text
     * rows to a title only, and any other value gives the normal text row.
     */
    protected String itemStyle;
    /**
     * Chooses both the layout and the date text. "icon" switches to the listType layouts, while
     * "dd.MMMM.yyyy", "dd.MM.yyyy" and "dd.MM HH:mm" each select a date rendering; any other value
     * leaves the date view empty.
     */
    protected String dateFormat;
    /**
     * Read only when dateFormat is "icon" and itemStyle is not "Banner". "produktliste",
     * "bildergalerie" and "banner" pick their own layouts, and anything else gives the
     * icon-and-date row.
     */
    protected String listType;

    /**
     * Inflation and binding test the settings in the same order (itemStyle, then dateFormat, then
     * listType), so the branch that fills a row matches the branch that inflated it as long as the
     * settings do not change between calls.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Item item = items.get(position);
        ArticleViewHolder holder = null;
        View v;

        // A null view means a new row. The layout is inflated with attachToRoot false because the
        // list attaches it itself, and only the holder fields of that layout are looked up; the
        // others stay null.
        if (view == null) {
            holder = new ArticleViewHolder();

            if (itemStyle.equalsIgnoreCase("Banner")) {
                v = inflater.inflate(R.layout.banner_view, parent, false);
                holder.bannerImageView = (ImageView) v.findViewById(R.id.item_banner);
            } else if (!dateFormat.equals("icon")) {
                v = inflater.inflate(R.layout.item_view, parent, false);
                holder.titleView = (TextView) v.findViewById(R.id.item_txtTitle);
                holder.teaserView = (TextView) v.findViewById(R.id.item_txtTeaser);
                holder.teaser2View = (TextView) v.findViewById(R.id.item_txtTeaser2);
                holder.dateView = (TextView) v.findViewById(R.id.item_txtDate);
                holder.imageView = (ImageView) v.findViewById(R.id.item_image);
            } else {
                if (listType.equals("produktliste")) {
                    v = inflater.inflate(R.layout.item_view_product, parent, false);
                    holder.titleView = (TextView) v.findViewById(R.id.item_txtTitle);
                    holder.teaserView = (TextView) v.findViewById(R.id.item_txtTeaser);
                    holder.teaser2View = (TextView) v.findViewById(R.id.item_txtTeaser2);
                    holder.dateView = (TextView) v.findViewById(R.id.item_txtDate);
                    holder.imageView = (ImageView) v.findViewById(R.id.item_image);
                    holder.titlePrefixView = (TextView) v.findViewById(R.id.item_txtTitlePrefixproduct);
                    holder.titleSuffixView = (TextView) v.findViewById(R.id.item_txtTitleSuffixproduct);
                    holder.locationView = (TextView) v.findViewById(R.id.item_txtLocationproduct);
                } else if (listType.equals("bildergalerie")) {
                    v = inflater.inflate(R.layout.bild_item_view, parent, false);
                    holder.galleryImageView = (ImageView) v.findViewById(R.id.imageingallery);
                } else if (listType.equals("banner")) {
                    v = inflater.inflate(R.layout.banner_item_view, parent, false);
                    holder.bannerImageView = (ImageView) v.findViewById(R.id.item_banner_image);
                } else {
                    v = inflater.inflate(R.layout.item_view_with_icon_date, parent, false);
                    holder.titleWithIconView = (TextView) v.findViewById(R.id.item_txtTitlewithIcon);
                    holder.teaserWithIconView = (TextView) v.findViewById(R.id.item_TeaserWithIcon);
                    holder.monthView = (TextView) v.findViewById(R.id.monatText);
                    holder.tagView = (TextView) v.findViewById(R.id.tagText);
                }
            }

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            v.setTag(holder);
        } else {
            holder = (ArticleViewHolder) view.getTag();
            v = view;
            if (holder.bannerImageView != null) holder.bannerImageView.setImageDrawable(null); // a recycled row drops the previous item's banner
        }

        // Binding follows the same branches as the inflation above.
        if (position < items.size()) {
            if (itemStyle.equalsIgnoreCase("Banner")) {
                // Only load the banner when no image is set yet
                if(holder.bannerImageView.getDrawable() == null) {
                    // Glide shows photo_default while the image loads and again if loading fails.
                    com.bumptech.glide.Glide.with(getContext())
                            .load(item.getImageUrl())
                            .asBitmap()
                            .placeholder(R.mipmap.photo_default)
                            .error(R.mipmap.photo_default)
                            .into(holder.bannerImageView);
                }

                // When the image URL is not empty the row returns here, so the visibility change
                // below runs only for an empty URL.
                if (item.getImageUrl().length() > 0) {
                   return  v;
                }
                holder.bannerImageView.setVisibility(View.VISIBLE);
            } else {
                if (!dateFormat.equals("icon")) {
                    String teaser;
                    holder.titleView.setText(item.getTitle());
                    holder.titleView.setTextColor(Color.BLACK);

                    // TitelVerlinkt rows show only the title, centred vertically in a fixed height
                    // of 175 pixels, with teaser and date hidden.
                    if(itemStyle.equalsIgnoreCase("TitelVerlinkt")) {
                        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 175);
                        holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
                        holder.titleView.setLayoutParams(rl);
                        holder.teaserView.setVisibility(View.GONE);
                        holder.dateView.setVisibility(View.GONE);
                    } else {

                        // A teaser without the "</br>" marker fills one view. If that teaser is
                        // empty, the title may take up to four lines.
                        if (!item.getTeaser().contains("</br>")) {
                            holder.teaserView.setVisibility(View.VISIBLE);
                            holder.teaserView.setText(item.getTeaser());
                            holder.teaserView.setTextColor(Color.BLACK);
                            if (holder.teaserView.getText().length() <= 0) {
                                holder.titleView.setMaxLines(4);
                            }

                        } else {
                            // Limit -1 keeps trailing empty parts, so "Mon</br>Hall 3" gives "Mon"
                            // and "Hall 3", and "Mon</br>" gives "Mon" plus an empty second line.
                            // Text after a second marker is not shown.
                            String[] dateTeaser = item.getTeaser().split("</br>", -1);

                            holder.teaserView.setVisibility(View.VISIBLE);
                            holder.teaserView.setText(dateTeaser[0]);
                            holder.teaserView.setMaxLines(1);
                            holder.teaserView.setTextColor(Color.BLACK);
                            if (holder.teaserView.getText().length() <= 0) {
                                holder.titleView.setMaxLines(4);
                            }

                            // Index 1 always exists here because the teaser contains the marker.
                            String teaser2 = dateTeaser[1];

                            holder.teaser2View.setText(teaser2);
                            holder.teaser2View.setMaxLines(1);
                            holder.teaser2View.setTextColor(Color.BLACK);



                            holder.teaser2View.setVisibility(View.VISIBLE);
                        }
                    }



                    Calendar date = item.getDate();
                    // The day of month is padded to two digits, so 7 becomes "07".
                    int mDay = date.get(Calendar.DAY_OF_MONTH);
                    String day;
                    if (mDay < 10) {
                        day = "0" + mDay;
                    } else {
                        day = "" + mDay;
                    }

                    // Calendar.MONTH counts from 0, so 1 is added: MONTH 2 gives 3, written as
                    // "03".
                    int mMonth = (date.get(Calendar.MONTH) + 1);
                    String month;
                    String monthWritten;
                    if (mMonth < 10) {
                        month = "0" + mMonth + ".";
                        monthWritten = "0" + mMonth;
                    } else {
                        month = mMonth + ".";
                        monthWritten = "" + mMonth;
                    }
                    int year = date.get(Calendar.YEAR);

                    // The dotted patterns are used as templates by replacing their letters. With
                    // day "07" and month "03", "dd.MM.yyyy" becomes "07.03." followed by the year
                    // digits. "MMMM" is also replaced by the month number, not a month name.
                    if (dateFormat.equals("dd.MMMM.yyyy")) {
                        String datestring  = dateFormat.replace("dd", day).replace("MMMM", monthWritten).replace("yyyy", year + "");
                        teaser = datestring.replaceAll("\\s+","");
                    }
                    else if (dateFormat.equals("dd.MM.yyyy")) {
                        String datestring  = dateFormat.replace("dd", day).replace("MM", monthWritten ).replace("yyyy", year + "");
                        teaser = datestring.replaceAll("\\s+","");
                    }
                    else if (dateFormat.equals("dd.MM HH:mm")) {
                        // This pattern goes through SimpleDateFormat in the default locale and
                        // adds hours and minutes to day and month.
                        teaser = new SimpleDateFormat("dd.MM HH:mm").format(date.getTime());
                    } else {
                        // Any other pattern leaves the date view blank.
                        teaser = "";
                    }

                    holder.dateView.setText(teaser);

                    String imageUrl = item.getImageUrl();

                    com.bumptech.glide.Glide.with(getContext())
                            .load(imageUrl)
                            .asBitmap()
                            .placeholder(R.mipmap.photo_default)
                            .error(R.mipmap.photo_default)
                            .into(holder.imageView);

                    // Rows without an image URL return before the image view is made visible.
                    if (item.getImageUrl().length() <= 0) {
                        return  v;
                    }

                    holder.imageView.setVisibility(View.VISIBLE);
                } else {
                    // In icon mode, banner rows return early when there is no image URL. Otherwise
                    // the item's own bitmap is set before the Glide load starts into the same
                    // view.
                    if (listType.equals("banner")) {
                        if (item.getImageUrl().length() <= 0) {
                            return  v;
                        }
                        holder.bannerImageView.setImageBitmap(item.getImage());
                        com.bumptech.glide.Glide.with(getContext())
                                .load(item.getImageUrl())
                                .asBitmap()
                                .placeholder(R.mipmap.photo_default)
                                .error(R.mipmap.photo_default)
                                .into(holder.bannerImageView);
                        holder.bannerImageView.setVisibility(View.VISIBLE);
                    } else {
                        if (listType.equals("bildergalerie")) {
                            // Gallery cells are 100 by 100 pixels, centre-cropped with 5 pixels of
                            // padding. They show the item's bitmap instead of a URL, and the image
                            // view itself is returned as the row.
                            holder.galleryImageView.setLayoutParams(new AbsListView.LayoutParams(100,100));
                            holder.galleryImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.galleryImageView.setPadding(5, 5, 5, 5);
                            holder.galleryImageView.setImageBitmap(item.getImage());
                            return holder.galleryImageView;
                        }

                        // The remaining icon rows show title and teaser, plus a calendar-style
                        // badge made of the day number and the month abbreviation.
                        holder.titleWithIconView.setText(item.getTitle());
                        holder.teaserWithIconView.setText(item.getTeaser());

                        Calendar date = item.getDate();
                        int mDay = date.get(Calendar.DAY_OF_MONTH);
                        String day;
                        if (mDay < 10) {
                            day = "0" + mDay;
                        } else {
                            day = "" + mDay;
                        }

                        // The month abbreviation comes from the default locale, with dots removed
                        // and letters uppercased, so "Jan." is shown as "JAN".
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM");
                        String monthDate = sdf.format(date.getTime());
                        monthDate = monthDate.replace(".","");
                        holder.monthView.setText(monthDate.toUpperCase());

                        holder.tagView.setText(day);
                    }
                }
            }
        }
        return v;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Resource id 0 is passed because getView inflates its own layouts. The items, inflater and
     * settings fields must be assigned after construction.
     */
    protected ArticleListAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Caches the child views of whichever row layout was inflated. Fields that belong to other
     * layouts stay null, and the recycle path relies on that when it checks bannerImageView.
     */
    static class ArticleViewHolder {
        public TextView titleView;
        public TextView titleWithIconView;
        public TextView teaserView;
        public TextView teaserWithIconView;
        public TextView teaser2View;
        public TextView dateView;
        public TextView monthView;
        public TextView tagView;
        public ImageView imageView;
        public ImageView bannerImageView, galleryImageView;
        public TextView titlePrefixView, titleSuffixView, locationView;
    }
}
