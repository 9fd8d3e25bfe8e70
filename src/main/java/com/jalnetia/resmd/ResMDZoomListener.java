/*
 * Turns a pinch into ZoomImage requests centred on the mapped pinch location, then sends a closing
 * request when the pinch ends.
 */
package com.jalnetia.resmd;

import android.graphics.PointF;

import com.jalnetia.view.gestures.TwoFingerPinchGestureListener;

/**
 * The listener for TwoFingerPinchGestures.
 */
public class ResMDZoomListener implements TwoFingerPinchGestureListener {
    private final ResMDView view;
    private static final float ZOOM_SCALE_FACTOR = 0.1f;
    private PointF scaledLocation;
    private boolean pinched;


    /**
     * Constructs a new {@link ResMDZoomListener}
     * @param view
     */
    public ResMDZoomListener(ResMDView view) {
        this.view = view;
        this.pinched = false;
    }

    @Override
    public void twoFingerGesturePinched(PointF location, float zoom) {
        scaledLocation = view.scalePointToImage(location);
        // The gesture's zoom value is scaled down tenfold, e.g. 2.0 becomes 0.2.
        view.queueZoomImage(view.getViewName(), scaledLocation.x, scaledLocation.y, zoom * ZOOM_SCALE_FACTOR, true);
        pinched = true;
    }

    @Override
    public void twoFingerGesturePinchEnded() {
        if(pinched) {
            // Zoom 0.0 at the last location with interactive quality off; the pinched flag keeps
            // this from running before any pinch has set scaledLocation.
            view.queueZoomImage(view.getViewName(), scaledLocation.x, scaledLocation.y, 0.0, false);
        }
        pinched = false;
    }

}
