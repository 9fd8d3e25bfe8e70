/*
 * Tests how GestureFramework shares touch events between its recognizers, and ShakeGesture's
 * sensor handling. This class is the listener for all four recognizers and writes each callback
 * into log as text. Touch sends made-up events into onTouchEvent, and takeLog lets delayed
 * decisions run before it reads and clears the log.
 */
package com.jalnetia.view.gestures;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * How the framework shares gestures between its recognizers, and the shake detector.
 */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest implements SingleFingerGestureListener, SingleTapGestureListener,
		SingleFingerHorizontalSwipeListener, TwoFingerMoveGestureListener {
	/**
	 * Filled by the listener methods and emptied by takeLog; the shake test also appends to it
	 * directly.
	 */
	private final StringBuilder log = new StringBuilder();
	private final GestureFramework framework = new GestureFramework();
	/**
	 * Events go straight to the framework's onTouchEvent, so no view is needed.
	 */
	private final Touch touch = new Touch(framework::onTouchEvent, 1000);
	private final DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * Runs 500 ms of the main looper's clock so decisions the recognizers post with a delay are
	 * made before reading.
	 */
	private String takeLog() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		String logged = log.toString().trim();
		log.setLength(0);
		// Moving the touch clock 1000 ms on keeps the next gesture from counting as part of the
		// last one.
		touch.time += 1000;
		return logged;
	}

	@Test
	public void aSwipeIsNoDragAndASecondFingerTurnsADragIntoAPan() {
		metrics.setToDefaults();
		framework.addGestureRecognizer(new SingleFingerGestureRecognizer(this, metrics));
		framework.addGestureRecognizer(new SingleFingerHorizontalSwipeRecognizer(this, metrics));
		framework.addGestureRecognizer(new TwoFingerMoveGestureRecognizer(this, metrics));
		framework.addGestureRecognizer(new SingleTapGestureRecognizer(this, metrics));

		// A fast move from 200 to 10 in four steps logs only "left": the swipe takes it and no
		// drag is reported.
		touch.drag(200, 100, 10, 100, 4);
		assertEquals("left", takeLog());

		// Too slow for a swipe: once that is clear, the drag starts where the finger went down.
		for (int i = 1; i <= 5; i++) {
			touch.send(i == 1 ? 0 : 100, i == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10 * i, 100);
		}
		touch.send(100, MotionEvent.ACTION_UP, 50, 100);
		// The drag begins at the down point 10,100 and reports one move to 50,100.
		assertEquals("begin 10,100 move 50,100 end", takeLog());

		// One finger drags 10,10 to 10,40; a second finger at 110 ends the drag. The pan runs from
		// midpoint 60,40 to 60,80, and after the second finger lifts the remaining move and up
		// give only panEnd.
		touch.send(0, MotionEvent.ACTION_DOWN, 10, 10).send(20, MotionEvent.ACTION_MOVE, 10, 40)
				.send(20, Touch.second(MotionEvent.ACTION_POINTER_DOWN), 10, 40, 110, 40)
				.send(20, MotionEvent.ACTION_MOVE, 10, 80, 110, 80)
				.send(20, Touch.second(MotionEvent.ACTION_POINTER_UP), 10, 80, 110, 80)
				.send(20, MotionEvent.ACTION_MOVE, 10, 120).send(20, MotionEvent.ACTION_UP, 10, 120);
		assertEquals("begin 10,10 move 10,40 end pan 60,40>60,80 panEnd", takeLog());
	}

	@Test
	public void aShakeIsTwoJoltsAndConnectingIsIdempotent() {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The shake callback writes to the same log used for gestures.
		ShakeGesture shake = new ShakeGesture(context, () -> log.append("shake "));
		// Disconnecting before connecting is allowed, and two connects still register one
		// listener.
		shake.disconnect();
		shake.connect();
		shake.connect();
		assertEquals(1, shadowOf(sensors).getListeners().size());

		for (long ms : new long[] { 1000, 1100, 1200, 1600, 2600, 2700 }) {
			// 9.8 is about gravity at rest and does not count as a jolt; 30 does.
			float a = ms == 1100 ? 9.8f : 30f;
			// Timestamps are in nanoseconds, so milliseconds are multiplied by 1,000,000.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { a, 0, 0 }).setTimestamp(ms * 1000000).build());
		}
		// 1000+1200 shake; 1600 is within the quiet second; 2600+2700 shake again.
		assertEquals("shake shake", log.toString().trim());
		// A second disconnect is allowed and leaves no listener.
		shake.disconnect();
		shake.disconnect();
		assertEquals(0, shadowOf(sensors).getListeners().size());
	}

	/**
	 * Coordinates are cut to int so the log reads as whole pixels.
	 */
	private void add(String what, PointF p) {
		log.append(what).append(' ').append((int) p.x).append(',').append((int) p.y).append(' ');
	}

	@Override public void singleFingerGestureBeginMove(PointF pt) { add("begin", pt); }
	@Override public void singleFingerGestureMove(PointF pt) { add("move", pt); }
	@Override public void singleFingerGestureEndMove() { log.append("end "); }
	@Override public void singleFingerGestureBeginTapMove(PointF pt) { add("tbegin", pt); }
	@Override public void singleFingerGestureTapMove(PointF pt) { add("tmove", pt); }
	@Override public void singleFingerGestureEndTapMove() { log.append("tend "); }
	@Override public void singleTapGesture(PointF pt) { add("tap", pt); }
	@Override public void singleFingerSwipeRight() { log.append("right "); }
	@Override public void singleFingerSwipeLeft() { log.append("left "); }
	/**
	 * Logs the pan as previous and current points, joined by '>'.
	 */
	@Override public void twoFingerGestureMoved(PointF previous, PointF current) {
		log.append("pan ").append((int) previous.x).append(',').append((int) previous.y).append('>')
				.append((int) current.x).append(',').append((int) current.y).append(' ');
	}
	@Override public void twoFingerGestureMoveEnded() { log.append("panEnd "); }
}
