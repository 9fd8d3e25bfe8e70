package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Common base of the touch recognizers that a {@link GestureFramework} drives.
 * <p>
 * The framework hands each MotionEvent to every recognizer until one of them owns the gesture;
 * from then on only the owner sees the events. Each recognizer answers an event with its state:
 * {@link #IDLE} (not following this gesture), {@link #POSSIBLE} (following it, may still want it),
 * {@link #READY} (wants to own it and waits until the framework grants it by calling
 * {@link #begin()}) or {@link #ACTIVE} (owns it and is still going). Listeners are only told from
 * begin() on, so a gesture that another recognizer takes is never reported twice.
 * </p>
 * Thresholds are pixels, scaled from density-independent values by the display's metrics.
 */
public abstract class GestureRecognizer {
	public static final int IDLE = 0;
	public static final int POSSIBLE = 1;
	public static final int READY = 2;
	public static final int ACTIVE = 3;

	/** A finger that moves less than this (8dp) is still touching in place. */
	protected final float touchSlop;
	/** The second touch of a double tap lands within this distance (100dp) of the first tap. */
	protected final float doubleTapSlop;
	/** The listener, kept so the framework can tell two recognizers of the same kind apart. */
	final Object listener;

	protected GestureRecognizer(Object listener, DisplayMetrics metrics) {
		this.listener = listener;
		float density = metrics.density > 0 ? metrics.density : 1f;
		touchSlop = 8 * density;
		doubleTapSlop = 100 * density;
	}

	/**
	 * Takes one event of the current gesture and returns the recognizer's state after it. A new
	 * gesture always starts with ACTION_DOWN, which resets whatever the last one left.
	 */
	protected abstract int onTouchEvent(MotionEvent event);

	/**
	 * The framework grants the gesture to this READY recognizer, which starts reporting.
	 */
	protected void begin() {
	}

	/**
	 * Another recognizer owns the gesture, or the framework is destroyed: forget the gesture, and
	 * end anything that was reported as begun.
	 */
	protected abstract void cancel();

	/**
	 * True for a recognizer that must decide before any other may begin: while it is POSSIBLE the
	 * READY ones wait, and when it is READY it wins.
	 */
	protected boolean decidesFirst() {
		return false;
	}

	/**
	 * True when a touch-down at time/point follows a tap that ended at tapTime/tapPoint closely
	 * enough to be the second touch of a double tap.
	 */
	protected boolean followsTap(long tapTime, PointF tapPoint, long time, float x, float y) {
		return tapPoint != null && time - tapTime <= ViewConfiguration.getDoubleTapTimeout()
				&& distance(tapPoint, x, y) <= doubleTapSlop;
	}

	/**
	 * True when a press from downTime to upTime that stayed within the touch slop is a tap.
	 */
	protected static boolean isTapDuration(long downTime, long upTime) {
		return upTime - downTime <= ViewConfiguration.getLongPressTimeout();
	}

	protected static float distance(PointF from, float x, float y) {
		return (float) Math.hypot(x - from.x, y - from.y);
	}

	/**
	 * The midpoint of the first two pointers, in view coordinates.
	 */
	protected static PointF midpoint(MotionEvent event) {
		return new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	/**
	 * The distance between the first two pointers.
	 */
	protected static float span(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
