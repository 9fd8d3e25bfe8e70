package com.jalnetia.view.gestures;

import android.graphics.PointF;

/**
 * Interface representing an object that is subscribed to notifications for
 * multi-touch, move, gestures.
 */
public interface TwoFingerMoveGestureListener {
	/**
	 * The previous and current points give one step, so the movement for that step is current
	 * minus previous.
	 */
	void twoFingerGestureMoved(PointF previous, PointF current);
	void twoFingerGestureMoveEnded();
}
