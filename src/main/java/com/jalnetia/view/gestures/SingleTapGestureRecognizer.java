package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Recognizes a single tap: one finger down and up within the long-press time without moving past
 * the touch slop. The tap is reported at its touch-down point once the double-tap time has passed
 * without a second touch near it; a second touch there starts a double tap or a tap-move instead,
 * so it is not reported. Never owns a gesture, so drags, swipes and pinches are not taps.
 */
public class SingleTapGestureRecognizer extends GestureRecognizer {
	private final SingleTapGestureListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean tracking;
	private PointF down;
	private long downTime;
	/** The tap waiting for the double-tap time to pass, or null. */
	private PointF tapPoint;
	private long tapTime;
	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			PointF pt = tapPoint;
			tapPoint = null;
			if (pt != null) listener.singleTapGesture(pt);
		}
	};

	public SingleTapGestureRecognizer(SingleTapGestureListener listener, DisplayMetrics metrics) {
		super(listener, metrics);
		this.listener = listener;
	}

	@Override
	protected int onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (tapPoint != null) {
				handler.removeCallbacks(report);
				if (followsTap(tapTime, tapPoint, event.getEventTime(), event.getX(), event.getY())) {
					tapPoint = null;
				} else {
					report.run();
				}
			}
			down = new PointF(event.getX(), event.getY());
			downTime = event.getEventTime();
			tracking = true;
			break;
		case MotionEvent.ACTION_MOVE:
			tracking &= distance(down, event.getX(), event.getY()) <= touchSlop;
			break;
		case MotionEvent.ACTION_UP:
			if (tracking && isTapDuration(downTime, event.getEventTime())) {
				tapPoint = down;
				tapTime = event.getEventTime();
				handler.postDelayed(report, ViewConfiguration.getDoubleTapTimeout());
			}
			tracking = false;
			break;
		default:
			// A second finger or a cancel.
			tracking = false;
		}
		return tracking ? POSSIBLE : IDLE;
	}

	@Override
	protected void cancel() {
		tracking = false;
		tapPoint = null;
		handler.removeCallbacks(report);
	}
}
