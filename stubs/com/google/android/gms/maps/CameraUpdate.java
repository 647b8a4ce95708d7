// Stand-in for the Google Maps Android API's CameraUpdate: a camera move made by
// CameraUpdateFactory, which the map applies in moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    void applyTo(GoogleMap map) {
        if (bounds != null) {
            applyBounds(map);
            return;
        }
        map.setCamera(target != null ? target : map.getTarget(), zoom != null ? zoom : map.getZoom());
    }

    /** The greatest zoom at which the bounds fit in the map's view less the padding on each
     * side, centred on the bounds. */
    private void applyBounds(GoogleMap map) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);

        // The real map throws IllegalStateException for a bounds update before its view has been
        // laid out. Here, width and height fall back to the screen's size instead.
        double width = Math.max(1, map.width() - 2 * padding);
        double height = Math.max(1, map.height() - 2 * padding);
        double zoomX = log2(width / ((east - west) * Projection.worldSize(0, map.density())));
        double zoomY = log2(height / ((south - north) * Projection.worldSize(0, map.density())));
        double fit = Math.min(zoomX, zoomY);

        double longitude = (west + east) / 2.0 * 360.0 - 180.0;
        LatLng center = new LatLng(Projection.latitude((north + south) / 2.0), longitude);
        map.setCamera(center, Double.isNaN(fit) ? GoogleMap.MAX_ZOOM : (float) Math.min(fit, GoogleMap.MAX_ZOOM));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
