/*
 * Wraps a map so that a custom info window drawn for a marker can receive touches. setMap and
 * setMarker supply the map, the marker, the info view and a vertical offset. dispatchTouchEvent
 * uses these to move each touch into the info view's coordinates and lets the info view handle it
 * before the map sees the event.
 */
package com.nortetra.app.android.GIPS.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapWrapperLayout extends RelativeLayout {

    /**
     * The map on which this layout displays the info window
     */
    private GoogleMap map;

    /**
     * The marker which is used to display the window
     */
    private Marker marker;

    /**
     * The <code>View</code> which represents the info window
     */
    private View infoView;

    /**
     * The offset (in pixel) that is used to display the window
     */
    private int yOffset;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the map and the vertical offset of the info window
     *
     * @param map The map on which the info window is displayed
     * @param yOffset The offset (in pixel) which is used to display the window
     */
    public void setMap(GoogleMap map, int yOffset) {
        // Touches are passed to the info view only after both this and setMarker have been called
        // and the marker's window is shown.
        this.map = map;
        this.yOffset = yOffset;
    }

    /**
     * Sets the marker and the view of its info window
     *
     * @param marker The marker whose info window is displayed
     * @param infoView The {@link View} that shall be displayed
     */
    public void setMarker(Marker marker, View infoView) {
        this.marker = marker;
        this.infoView = infoView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;

        // Make sure that the infoWindow is shown and we have all the needed references
        if (marker != null
                && marker.isInfoWindowShown()
                && map != null
                && infoView != null) {
            // Get a marker position on the screen
            Point point = map.getProjection().toScreenLocation(marker.getPosition());

            // Make a copy of the event, so we can determine if the event actually is on the map or not
            MotionEvent copyEvent = MotionEvent.obtain(ev);
            // The info window is taken to be centred above the marker and raised by yOffset. With
            // the marker at (500, 800), a 200x100 info view and yOffset 40, a touch at (450, 700)
            // becomes (50, 40) inside the view.
            copyEvent.offsetLocation(-point.x + (infoView.getWidth()/2), -point.y + infoView.getHeight() + yOffset);
            ret = infoView.dispatchTouchEvent(copyEvent);
            // Only the copy is shifted and recycled, so the original event reaches the map
            // unchanged when the info view does not consume it.
            copyEvent.recycle();
        }

        // If the event is not on the infoView, use the event on the map
        return ret || super.dispatchTouchEvent(ev);
    }
}
