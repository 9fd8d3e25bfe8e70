package com.jalnetia.resmd;

import com.jalnetia.view.gestures.ShakeGestureListener;

/**
 * Resets the view when the device is shaken (the shake-to-reset preference).
 */
public class ResetShakeListener implements ShakeGestureListener {
	private final ResMDView view;

	public ResetShakeListener(ResMDView view) {
		this.view = view;
	}

	@Override
	public void shakeGesture() {
		view.reset();
	}
}
