package com.jalnetia.resmd;

import android.graphics.PointF;

import com.jalnetia.view.gestures.SingleTapGestureListener;

/**
 * Steps the view by one slice. A tap in the upper half of the view steps up, a tap in the lower
 * half steps down; the view also offers the two steps as methods of its own.
 */
public class FineScrollListener implements SingleTapGestureListener {
	private final ResMDView view;

	public FineScrollListener(ResMDView view) {
		this.view = view;
	}

	/**
	 * One mouse-wheel step of -1.
	 */
	public void onFineScrollDown() {
		view.queueFineScroll(false);
	}

	/**
	 * One mouse-wheel step of +1.
	 */
	public void onFineScrollUp() {
		view.queueFineScroll(true);
	}

	@Override
	public void singleTapGesture(PointF pt) {
		if (pt.y < view.getHeight() / 2f) {
			onFineScrollUp();
		} else {
			onFineScrollDown();
		}
	}
}
