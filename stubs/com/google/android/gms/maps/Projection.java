// Stand-in for the Google Maps Android API's Projection: turns positions into points on the map's
// view by the Web Mercator projection (a world 256 dp wide at zoom 0, doubling per zoom level),
// with the camera's target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
        this.worldSize = worldSize(zoom, density);
        this.width = width;
        this.height = height;
    }

    /**
     * Bearing and tilt play no part in this point, as this stub's camera has neither, while the
     * real Projection accounts for both.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // the shorter way round the world
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx * worldSize),
                (int) Math.round(height / 2.0 + dy * worldSize));
    }

    /** Width of the whole world in pixels at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** x on a world of width 1, from 0 at 180° W. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y on a world of height 1, from 0 at the north edge. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY))));
    }
}
