// Stand-in for the Google Maps Android API's GoogleMap: the map of a SupportMapFragment. It keeps
// its markers, its camera (target and zoom), its listeners and its info window adapter; positions
// on its view follow the Web Mercator projection of the camera. Showing a marker's info window asks
// the adapter for the view and keeps it; a tap on the map's view goes to the shown info window's
// click listener, or to the marker under it (by default the camera then moves there and its info
// window shows), or else closes the info window.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    /** Size of the default marker icon, in dp. */
    private static final int DEFAULT_ICON_WIDTH_DP = 27;
    private static final int DEFAULT_ICON_HEIGHT_DP = 43;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0.0, 0.0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /**
     * This is fixed at 21 here, whereas the real map's maximum depends on the map type and on the
     * area the camera shows.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        update.applyTo(this);
    }

    /** The stand-in draws nothing, so the animation ends at once in the camera it leads to. */
    public void animateCamera(CameraUpdate update) {
        update.applyTo(this);
    }

    /**
     * This stub only stores the flag. The real map needs location permission granted and throws
     * SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return CameraPosition.fromLatLngZoom(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, density(), width(), height());
    }

    // Called by Marker (stand-in internals, not part of the real API).

    public void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        // The window is drawn apart from the view tree: measure and lay it out at its own size.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        // The live view is kept here. The real map draws the adapter's view once as an image, so
        // later changes to that view don't show until the window is shown again.
        infoWindowMarker = marker;
        infoWindowView = window;
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    /** The info window's view while it is shown, else null (stand-in internals). */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    void setCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    LatLng getTarget() {
        return target;
    }

    float getZoom() {
        return zoom;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** The view's size once laid out, else the screen's. */
    int width() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
    }

    int height() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
    }

    private int iconWidth(Marker marker) {
        return marker.getIcon() != null ? marker.getIcon().getBitmap().getWidth()
                : Math.round(DEFAULT_ICON_WIDTH_DP * density());
    }

    private int iconHeight(Marker marker) {
        return marker.getIcon() != null ? marker.getIcon().getBitmap().getHeight()
                : Math.round(DEFAULT_ICON_HEIGHT_DP * density());
    }

    /** A tap at (x, y) on the map's view. The icon's bottom centre sits on the marker's position,
     * the info window's bottom centre on the icon's top. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        if (infoWindowMarker != null) {
            Point point = projection.toScreenLocation(infoWindowMarker.getPosition());
            int bottom = point.y - iconHeight(infoWindowMarker);
            int halfWidth = infoWindowView.getWidth() / 2;
            if (x >= point.x - halfWidth && x <= point.x + halfWidth
                    && y >= bottom - infoWindowView.getHeight() && y <= bottom) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                }
                return;
            }
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            int halfWidth = iconWidth(marker) / 2;
            if (x >= point.x - halfWidth && x <= point.x + halfWidth
                    && y >= point.y - iconHeight(marker) && y <= point.y) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
    }
}
