package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * Recognizes two fingers moving together. It starts when the midpoint of the two fingers has
 * moved past the touch slop, then reports each step of the midpoint (the first step from where
 * the second finger landed), and ends once when a finger lifts, a third lands or the gesture is
 * cancelled.
 */
public class TwoFingerMoveGestureRecognizer extends GestureRecognizer {
	private final TwoFingerMoveGestureListener listener;
	private int state = IDLE;
	private PointF start;
	private PointF last;

	public TwoFingerMoveGestureRecognizer(TwoFingerMoveGestureListener listener, DisplayMetrics metrics) {
		super(listener, metrics);
		this.listener = listener;
	}

	@Override
	protected int onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			cancel();
			if (event.getPointerCount() == 2) {
				start = midpoint(event);
				last = start;
				state = POSSIBLE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == IDLE || event.getPointerCount() != 2) break;
			PointF p = midpoint(event);
			if (state == ACTIVE) {
				listener.twoFingerGestureMoved(last, p);
			} else if (distance(start, p.x, p.y) > touchSlop) {
				state = READY;
			}
			last = p;
			break;
		default:
			// Down, a finger lifting, or a cancel.
			cancel();
		}
		return state;
	}

	@Override
	protected void begin() {
		state = ACTIVE;
		listener.twoFingerGestureMoved(start, last);
	}

	@Override
	protected void cancel() {
		if (state == ACTIVE) listener.twoFingerGestureMoveEnded();
		state = IDLE;
	}
}
