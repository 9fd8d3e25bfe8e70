package com.jalnetia.view.gestures;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Feeds touch gestures to a handler in tests: times in ms, points as x,y pairs of pointers.
 */
public final class Touch {
	public interface Target {
		boolean onTouchEvent(MotionEvent event);
	}

	private final Target target;
	/** The time of the last event. */
	public long time;

	public Touch(Target target, long startTime) {
		this.target = target;
		this.time = startTime;
	}

	/** Sends one event dt ms after the last, with one pointer per x,y pair. */
	public Touch send(long dt, int action, float... xy) {
		time += dt;
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		target.onTouchEvent(event);
		event.recycle();
		return this;
	}

	/** The second finger landing or lifting (index 1). */
	public static int second(int pointerAction) {
		return pointerAction | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	/** A one-finger drag from x0,y0 to x1,y1 in steps of 20 ms. */
	public Touch drag(float x0, float y0, float x1, float y1, int steps) {
		send(0, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++) {
			send(20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		}
		return send(20, MotionEvent.ACTION_UP, x1, y1);
	}

	/** A tap at x,y lasting 50 ms. */
	public Touch tap(float x, float y) {
		send(0, MotionEvent.ACTION_DOWN, x, y);
		return send(50, MotionEvent.ACTION_UP, x, y);
	}
}
