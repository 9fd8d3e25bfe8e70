package com.jalnetia.view.gestures;

import android.graphics.PointF;

/**
 * Interface representing an object that is subscribed to notifications for one-finger drags: a
 * plain drag (Move) and a drag that starts right after a tap (TapMove). Points are view-local and
 * absolute. Each Begin is followed by moves and exactly one End of the same kind.
 */
public interface SingleFingerGestureListener {
	void singleFingerGestureBeginMove(PointF pt);
	void singleFingerGestureMove(PointF pt);
	void singleFingerGestureEndMove();
	void singleFingerGestureBeginTapMove(PointF pt);
	void singleFingerGestureTapMove(PointF pt);
	void singleFingerGestureEndTapMove();
}
