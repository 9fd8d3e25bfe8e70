package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * Recognizes one-finger drags. A drag starts when the finger has moved past the touch slop; it is
 * a tap-move when the finger went down right after a tap, near it (as the second touch of a
 * double tap), and a plain move otherwise. Begin is reported at the touch-down point, then the
 * moves, then one End of the same kind when the finger lifts, the gesture is cancelled or a
 * second finger lands. A press that does not move is left to the tap recognizers.
 */
public class SingleFingerGestureRecognizer extends GestureRecognizer {
	private final SingleFingerGestureListener listener;
	private int state = IDLE;
	private int pointerId;
	private PointF down;
	private PointF last;
	private long downTime;
	private boolean tapMove;
	/** The finger lifted while this recognizer waited to be granted the drag. */
	private boolean lifted;
	private long tapTime;
	private PointF tapPoint;

	public SingleFingerGestureRecognizer(SingleFingerGestureListener listener, DisplayMetrics metrics) {
		super(listener, metrics);
		this.listener = listener;
	}

	@Override
	protected int onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pointerId = event.getPointerId(0);
			down = new PointF(event.getX(), event.getY());
			last = down;
			downTime = event.getEventTime();
			tapMove = followsTap(tapTime, tapPoint, downTime, down.x, down.y);
			lifted = false;
			state = POSSIBLE;
			break;
		case MotionEvent.ACTION_MOVE:
			int index = event.findPointerIndex(pointerId);
			if (state == IDLE || index < 0) break;
			last = new PointF(event.getX(index), event.getY(index));
			if (state == ACTIVE) {
				move();
			} else if (distance(down, last.x, last.y) > touchSlop) {
				state = READY;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (state == READY) {
				// Not granted yet: the drag is reported whole if it is granted at this event.
				last = new PointF(event.getX(), event.getY());
				lifted = true;
				return READY;
			}
			if (state == ACTIVE) {
				end();
			} else if (state == POSSIBLE && isTapDuration(downTime, event.getEventTime())) {
				tapTime = event.getEventTime();
				tapPoint = down;
			}
			state = IDLE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
			cancel();
			break;
		}
		return state;
	}

	@Override
	protected void begin() {
		state = ACTIVE;
		if (tapMove) {
			listener.singleFingerGestureBeginTapMove(down);
		} else {
			listener.singleFingerGestureBeginMove(down);
		}
		move();
		if (lifted) cancel();
	}

	@Override
	protected void cancel() {
		if (state == ACTIVE) end();
		state = IDLE;
	}

	private void move() {
		if (tapMove) {
			listener.singleFingerGestureTapMove(last);
		} else {
			listener.singleFingerGestureMove(last);
		}
	}

	private void end() {
		if (tapMove) {
			listener.singleFingerGestureEndTapMove();
		} else {
			listener.singleFingerGestureEndMove();
		}
	}
}
