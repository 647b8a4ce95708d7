/*
 * Draws a divider between RecyclerView items using the theme's listDivider drawable.
 * getItemOffsets reserves space after each item: below it for vertical orientation, to its right
 * for horizontal. onDraw then paints the divider into that space for every child currently
 * attached. The orientation is checked when it is set and read on every draw and offset call.
 */
package com.nortetra.app.android.GIPS.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {


  /**
   * A one-attribute array, so obtainStyledAttributes returns the divider drawable at index 0.
   */
  private static final int[] ATTRS = new int[] {
    android.R.attr.listDivider
  };
  private int orientation;
  private Drawable divider;


  /** Creates a divider using the theme's list divider drawable */
  public DividerItemDecoration (Context context,int orientation) {
    TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
    divider = styledAttributes.getDrawable(0);
    // The TypedArray is recycled as soon as the drawable has been read.
    styledAttributes.recycle();

    setOrientation(orientation);
  }

  /** Sets the orientation of the divider: 0 is horizontal, 1 is vertical */
  public void setOrientation (int orientation) {
    if (orientation != 0 && orientation != 1) {
      throw new IllegalArgumentException("invalid orientation");
    }

    this.orientation = orientation;
  }

  /** Draws the dividers for the current orientation */
  @Override
  public void onDraw (Canvas c,RecyclerView parent) {
    if (orientation == 1) {
      drawVertical(c,parent);
    } else {
      drawHorizontal(c,parent);
    }
  }

  /** Reserves the space of the divider below or to the right of each item */
  @Override
  public void getItemOffsets (Rect outRect,int itemPosition, RecyclerView parent) {
    if (orientation == 1) {
      // Vertical lists get a bottom inset equal to the divider's height, so a 2-pixel divider adds
      // 2 pixels below each item.
      outRect.set(0,0,0,divider.getIntrinsicHeight());
    } else {
      outRect.set(0,0,divider.getIntrinsicWidth(),0);
    }
  }

  /** Draws a divider below each child */
  public void drawVertical (Canvas c, RecyclerView parent) {
    // The divider spans the parent's width inside its padding and starts just below the child's
    // bottom margin, which fills the space reserved in getItemOffsets.
    int left = parent.getPaddingLeft();
    int right = parent.getWidth() - parent.getPaddingRight();

    int childCount = parent.getChildCount();

    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      int y = child.getBottom() + params.bottomMargin;
      int boundry = y + divider.getIntrinsicHeight();

      divider.setBounds(left,y,right,boundry);
      divider.draw(c);
    }
  }

  /** Draws a divider to the right of each child */
  public void drawHorizontal (Canvas c,RecyclerView parent) {
    // The divider spans the parent's height inside its padding and starts just right of the
    // child's right margin.
    int top = parent.getPaddingTop();
    int bottom = parent.getHeight() - parent.getPaddingBottom();

    int childCount = parent.getChildCount();

    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      int nextLeft = child.getRight() + params.rightMargin;
      int nextRight = nextLeft + divider.getIntrinsicHeight();

      divider.setBounds(nextLeft,top,nextRight,bottom);
      divider.draw(c);
    }
  }
}
