/*
 * RecyclerView holder that binds the child views of one of several item layouts, chosen by the tag
 * set on the item view's root view. Each tag maps to its own set of view ids, and viewTypeTag
 * records which branch matched so that binding code can tell the layouts apart. Fields for views
 * that the chosen layout lacks stay null.
 */
package com.nortetra.app.android.GIPS.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetra.app.android.gips.twl.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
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
    public ImageButton calcButton;
    public View rootView;

    /**
     * Stays empty until the constructor picks a branch; it then holds one of the tag strings or
     * "leer".
     */
    public String viewTypeTag = "";
    public String extraText = "";

    public ItemViewHolder(View itemView, String dateFormat, String itemStyle, String listType) {
        super(itemView);

        rootView = itemView;
        // getRootView returns the topmost view of the hierarchy, which is the item view itself
        // while it is not attached. Its tag must not be null, because equals is called on it.
        if (itemView.getRootView().getTag().equals("calcitemviewtag")) {
            viewTypeTag = "calcitemviewtag";
            titleView = (TextView) itemView.findViewById(R.id.calc_item_txtTitle);
            teaserView = (TextView) itemView.findViewById(R.id.calc_item_txtTeaser);
            teaser2View = (TextView) itemView.findViewById(R.id.calc_item_txtTeaser2);
            dateView = (TextView) itemView.findViewById(R.id.calc_item_txtDate);
            imageView = (ImageView) itemView.findViewById(R.id.calc_item_image);
            calcButton = (ImageButton) itemView.findViewById(R.id.calc_button);
        } else if (itemView.getRootView().getTag().equals("bannerviewtag")) {
            viewTypeTag = "bannerviewtag";
            // The two banner layouts use different image ids: "Banner" (ignoring case) uses
            // item_banner, and any other style uses item_banner_image.
            if (itemStyle.equalsIgnoreCase("Banner")) {
                bannerImageView = (ImageView) itemView.findViewById(R.id.item_banner);
            } else {
                bannerImageView = (ImageView) itemView.findViewById(R.id.item_banner_image);
            }

        } else if (itemView.getRootView().getTag().equals("itemviewproducttag")) {
            viewTypeTag = "itemviewproducttag";
            titleView = (TextView) itemView.findViewById(R.id.item_txtTitleproduct);
            teaserView = (TextView) itemView.findViewById(R.id.item_txtTeaserproduct);
            teaser2View = (TextView) itemView.findViewById(R.id.item_txtTeaser2product);
            dateView = (TextView) itemView.findViewById(R.id.item_txtDateproduct);
            imageView = (ImageView) itemView.findViewById(R.id.item_imageproduct);
            titlePrefixView = (TextView) itemView.findViewById(R.id.item_txtTitlePrefixproduct);
            titleSuffixView = (TextView) itemView.findViewById(R.id.item_txtTitleSuffixproduct);
            locationView = (TextView) itemView.findViewById(R.id.item_txtLocationproduct);
        } else if (itemView.getRootView().getTag().equals("itemviewtag")) {
            viewTypeTag = "itemviewtag";
            titleView = (TextView) itemView.findViewById(R.id.item_txtTitle);
            teaserView = (TextView) itemView.findViewById(R.id.item_txtTeaser);
            teaser2View = (TextView) itemView.findViewById(R.id.item_txtTeaser2);
            dateView = (TextView) itemView.findViewById(R.id.item_txtDate);
            imageView = (ImageView) itemView.findViewById(R.id.item_image);
        } else if (itemView.getRootView().getTag().equals("itemviewicontag") || !listType.equalsIgnoreCase("bildergalerie")) {
            viewTypeTag = "itemviewicontag";
            titleWithIconView = (TextView) itemView.findViewById(R.id.item_txtTitlewithIcon);
            teaserWithIconView = (TextView) itemView.findViewById(R.id.item_TeaserWithIcon);
            monthView = (TextView) itemView.findViewById(R.id.monatText);
            tagView = (TextView) itemView.findViewById(R.id.tagText);
        } else {
            // Only gallery lists with an unmatched tag reach this branch, and they bind just the
            // gallery image.
            viewTypeTag = "leer";
            galleryImageView = (ImageView) itemView.findViewById(R.id.imageingallery);
        }
    }
}
