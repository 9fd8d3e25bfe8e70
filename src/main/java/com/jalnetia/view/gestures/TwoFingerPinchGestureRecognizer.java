package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * Recognizes two fingers pinching or spreading. It starts when the distance between the fingers
 * has changed by more than the touch slop since the second finger landed, then reports each
 * step with the midpoint of the fingers and a factor that is the step's change of that distance
 * in tenths of the previous distance: 0 is no change, 2.0 a spread by 20%, -1.0 a pinch by 10%.
 * The zoom listener's 0.1 turns it back into the relative change. Ends once when a finger lifts,
 * a third lands or the gesture is cancelled.
 */
public class TwoFingerPinchGestureRecognizer extends GestureRecognizer {
	private static final float TENTHS = 10f;
	private final TwoFingerPinchGestureListener listener;
	private int state = IDLE;
	private float startSpan;
	/** The distance at the last reported step. */
	private float reportedSpan;
	private float span;
	private PointF focus;

	public TwoFingerPinchGestureRecognizer(TwoFingerPinchGestureListener listener, DisplayMetrics metrics) {
		super(listener, metrics);
		this.listener = listener;
	}

	@Override
	protected int onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			cancel();
			if (event.getPointerCount() == 2) {
				startSpan = span(event);
				state = POSSIBLE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == IDLE || event.getPointerCount() != 2) break;
			span = span(event);
			focus = midpoint(event);
			if (state == ACTIVE) {
				pinched();
			} else if (Math.abs(span - startSpan) > touchSlop) {
				state = READY;
			}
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
		reportedSpan = startSpan;
		pinched();
	}

	private void pinched() {
		if (span == reportedSpan) return;
		if (reportedSpan > 0) {
			listener.twoFingerGesturePinched(focus, (span / reportedSpan - 1) * TENTHS);
		}
		reportedSpan = span;
	}

	@Override
	protected void cancel() {
		if (state == ACTIVE) listener.twoFingerGesturePinchEnded();
		state = IDLE;
	}
}
