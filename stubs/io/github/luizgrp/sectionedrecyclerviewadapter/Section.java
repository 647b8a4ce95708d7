// Stand-in for the luizgrp SectionedRecyclerViewAdapter library's Section: one section of a
// SectionedRecyclerViewAdapter, with an optional header row followed by its content items, each
// inflated from the layout resource the section names.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Section {

    private final int headerResourceId;
    private final int itemResourceId;
    private boolean visible = true;
    private boolean hasHeader = true;

    Section(int headerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final int getHeaderResourceId() {
        return headerResourceId;
    }

    public final int getItemResourceId() {
        return itemResourceId;
    }

    /** Rows this section takes in the adapter: its header (if any) plus its content items. */
    public final int getSectionItemsTotal() {
        // There is no footer and no loading, failed or empty state here, so only content items
        // follow the header; the library also counts a footer row and gives a section in those
        // states one row.
        return (hasHeader ? 1 : 0) + getContentItemsTotal();
    }

    public abstract int getContentItemsTotal();

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
