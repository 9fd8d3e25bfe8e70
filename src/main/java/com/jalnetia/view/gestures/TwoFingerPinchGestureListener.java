package com.jalnetia.view.gestures;

import android.graphics.PointF;

/**
 * Interface representing an object that is subscribed to notifications for
 * multi-touch, pinch, gestures.
 */
public interface TwoFingerPinchGestureListener {
	/**
	 * factor is a scale about focusPoint, the point the pinch centres on.
	 */
	void twoFingerGesturePinched(PointF focusPoint, float factor);
	void twoFingerGesturePinchEnded();
}
