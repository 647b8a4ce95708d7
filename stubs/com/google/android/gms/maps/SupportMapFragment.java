// Stand-in for the Google Maps Android API's SupportMapFragment: a support-library fragment whose
// view is a plain FrameLayout holding the map; getMapAsync hands its GoogleMap to the callback on
// the main thread once the view exists. A tap on the view reaches the map's marker and info window
// listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapFrame frame = new MapFrame(inflater.getContext());
        map = new GoogleMap(frame);
        frame.map = map;
        deliver();
        return frame;
    }

    /**
     * There is no thread check here, whereas the real getMapAsync must be called on the main
     * thread and throws IllegalStateException otherwise.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        deliver();
    }

    private void deliver() {
        if (map == null || callbacks.isEmpty()) {
            return;
        }
        final GoogleMap readyMap = map;
        final List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
        callbacks.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(readyMap);
                }
            }
        });
    }

    /** The map's view: a press and release in one place is a tap on the map. */
    private static final class MapFrame extends FrameLayout {

        GoogleMap map;
        private float downX;
        private float downY;

        MapFrame(Context context) {
            super(context);
        }

        /**
         * Only taps are handled, so drags and pinches never pan or zoom the camera as they do on
         * the real map.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                        map.onTap(event.getX(), event.getY());
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
