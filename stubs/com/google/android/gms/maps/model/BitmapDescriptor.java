// Stand-in for the Google Maps Android API's BitmapDescriptor: the image of a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The icon's image (stand-in internals, not part of the real API). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
