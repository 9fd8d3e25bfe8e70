/*
 * Turns a two-finger drag into TranslateImage requests on the owning ResMDView, each from the
 * mapped initial point to the mapped current point at interactive quality, then sends a closing
 * request when the drag ends.
 */
package com.jalnetia.resmd;

import android.graphics.PointF;

import com.jalnetia.view.gestures.TwoFingerMoveGestureListener;

/**
 * The listener for Translations using touch controls.
 */
public class ResMDTranslateListener implements TwoFingerMoveGestureListener {
    private final ResMDView view;
    private boolean moved;
    /**
     * Last mapped end point, reused by the closing request.
     */
    private PointF scaledlastPoint;

    /**
     * Constructs a new {@link ResMDTranslateListener}
     * @param view
     */
    public ResMDTranslateListener(ResMDView view) {
        this.view = view;
        this.moved = false;
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetia.view.gestures.TwoFingerMoveGestureListener#twoFingerGestureMoved(android.graphics.PointF, android.graphics.PointF)
     */
    @Override
    public void twoFingerGestureMoved(PointF initialPt, PointF finalPt) {
        PointF scaledInitialPt = view.scalePointToImage(initialPt);
        scaledlastPoint = view.scalePointToImage(finalPt);
        view.queueTranslateImage(view.getViewName(), scaledInitialPt.x, scaledInitialPt.y, scaledlastPoint.x, scaledlastPoint.y, true);
        moved = true;
    }

    /*
     * (non-Javadoc)
     * @see com.jalnetia.view.gestures.TwoFingerMoveGestureListener#twoFingerGestureMoveEnded()
     */
    @Override
    public void twoFingerGestureMoveEnded() {
        if(moved) {
            // A zero-length translate at the last point with interactive quality off; skipped when
            // no move arrived, since scaledlastPoint may still be null then.
            view.queueTranslateImage(view.getViewName(), scaledlastPoint.x, scaledlastPoint.y, scaledlastPoint.x, scaledlastPoint.y, false);
        }
        moved = false;

    }
}
