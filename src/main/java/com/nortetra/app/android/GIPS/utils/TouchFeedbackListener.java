/*
 * Gives a view press-and-tap handling. A touch down inside the view marks it pressed, lifting
 * schedules a release 150 ms later that fires onTap, and a cancel or leaving the view's bounds
 * releases at once without a tap. A map marker attached with setMarker has its info window shown
 * on press and on release and is passed to onTap; the Handler posts on the looper of the thread
 * that built the listener.
 */
package com.nortetra.app.android.GIPS.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public abstract class TouchFeedbackListener implements View.OnTouchListener {
    private final Handler handler = new Handler();

    private boolean pressed = false;

    private final Drawable pressedDrawable;
    private final Drawable normalDrawable;
    private final View view;

    private com.google.android.gms.maps.model.Marker marker;

    public TouchFeedbackListener(View _view, Drawable _pressedDrawable, Drawable _normalDrawable) {
        view = _view;
        pressedDrawable = _pressedDrawable;
        normalDrawable = _normalDrawable;
    }

    public void setMarker(com.google.android.gms.maps.model.Marker _marker) {
        marker = _marker;
    }

    /**
     * Cancels any pending delayed release, and does nothing while already pressed.
     */
    private void press() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(delayedRelease);
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Returns whether the view was pressed, so only the first of several releases counts; the
     * delayed release relies on this to fire onTap once.
     */
    private boolean release() {
        if (pressed) {
            pressed = false;
            handler.removeCallbacks(delayedRelease);
            if (marker != null) {
                marker.showInfoWindow();
            }
            return true;
        } else {
            return false;
        }
    }

    private final Runnable delayedRelease = new Runnable() {
        public void run() {
            if (release()) {
                onTap(view, marker);
            }
        }
    };

    protected abstract void onTap(View view, com.google.android.gms.maps.model.Marker marker);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates are relative to v and are checked against the stored view's size. Any event
        // outside those bounds releases at once, so a pending delayed release then finds nothing
        // pressed and no tap fires.
        if (0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY() && event.getY() <= view.getHeight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    press();
                    break;
                case MotionEvent.ACTION_UP:
                    handler.postDelayed(delayedRelease, 150L);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    release();
                    break;
            }
        } else {
            release();
        }
        // Returning false leaves the event for the view's own handling.
        return false;
    }
}
