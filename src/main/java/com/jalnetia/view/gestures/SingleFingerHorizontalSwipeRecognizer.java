package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * Recognizes a quick, mostly horizontal one-finger swipe: at least 80dp sideways within 300 ms
 * of the touch-down, while the vertical travel stays under half the horizontal one. It decides
 * before the other recognizers begin, so a swipe does not also drag; a slower or slanted move
 * fails it and is then free to become a drag. One swipe is reported per touch.
 */
public class SingleFingerHorizontalSwipeRecognizer extends GestureRecognizer {
	private static final long MAX_DURATION_MS = 300;
	private final SingleFingerHorizontalSwipeListener listener;
	private final float swipeDistance;
	private int state = IDLE;
	private PointF down;
	private long downTime;
	private boolean right;

	public SingleFingerHorizontalSwipeRecognizer(SingleFingerHorizontalSwipeListener listener, DisplayMetrics metrics) {
		super(listener, metrics);
		this.listener = listener;
		swipeDistance = 80 * (metrics.density > 0 ? metrics.density : 1f);
	}

	@Override
	protected int onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down = new PointF(event.getX(), event.getY());
			downTime = event.getEventTime();
			state = POSSIBLE;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (state == POSSIBLE) {
				float dx = event.getX() - down.x;
				float dy = Math.abs(event.getY() - down.y);
				if (event.getEventTime() - downTime > MAX_DURATION_MS || (dy > touchSlop && dy * 2 > Math.abs(dx))) {
					state = IDLE;
				} else if (Math.abs(dx) >= swipeDistance) {
					right = dx > 0;
					state = READY;
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					state = IDLE;
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				state = IDLE;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
			state = IDLE;
			break;
		}
		return state;
	}

	@Override
	protected void begin() {
		// Owns the rest of this touch, so the finger does not go on to drag.
		state = ACTIVE;
		if (right) {
			listener.singleFingerSwipeRight();
		} else {
			listener.singleFingerSwipeLeft();
		}
	}

	@Override
	protected void cancel() {
		state = IDLE;
	}

	@Override
	protected boolean decidesFirst() {
		return true;
	}
}
