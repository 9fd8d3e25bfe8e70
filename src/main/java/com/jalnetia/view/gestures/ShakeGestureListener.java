package com.jalnetia.view.gestures;

/**
 * Interface representing an object that is subscribed to notifications for shakes of the device.
 */
public interface ShakeGestureListener {
	/**
	 * Called on the main thread, once per shake.
	 */
	void shakeGesture();
}
