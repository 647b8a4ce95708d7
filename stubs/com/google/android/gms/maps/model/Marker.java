// Stand-in for the Google Maps Android API's Marker: a marker on a GoogleMap, holding the position,
// title and snippet it was made with and its icon (null: the default one); its info window is
// shown and hidden by its map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    /**
     * The position is final here, so the marker never moves, unlike a real Marker, whose position
     * changes through setPosition or a drag.
     */
    private final boolean draggable;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker (stand-in internals, not part of the real API). */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The icon set on the marker, null for the default one (stand-in internals). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }
}
