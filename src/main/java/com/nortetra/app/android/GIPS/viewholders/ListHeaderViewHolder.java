/*
 * Holds the title text view of a list section header, looked up once by id when the holder is
 * created.
 */
package com.nortetra.app.android.GIPS.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortetra.app.android.gips.twl.R;

public class ListHeaderViewHolder extends RecyclerView.ViewHolder {

	public final TextView headerTitle;

	public ListHeaderViewHolder(View itemView) {
        super(itemView);
        headerTitle = (TextView) itemView.findViewById(R.id.list_header_title);
	}
}
