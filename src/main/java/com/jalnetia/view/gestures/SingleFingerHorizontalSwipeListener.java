package com.jalnetia.view.gestures;

/**
 * Interface representing an object that is subscribed to notifications for quick horizontal
 * one-finger swipes. Right means the finger travelled from left to right.
 */
public interface SingleFingerHorizontalSwipeListener {
	void singleFingerSwipeRight();
	void singleFingerSwipeLeft();
}
