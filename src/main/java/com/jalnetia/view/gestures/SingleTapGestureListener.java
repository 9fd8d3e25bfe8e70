package com.jalnetia.view.gestures;

import android.graphics.PointF;

/**
 * Interface representing an object that is subscribed to notifications for single taps.
 */
public interface SingleTapGestureListener {
	/**
	 * pt is where the tap landed, in the coordinates of the view that was tapped.
	 */
	void singleTapGesture(PointF pt);
}
