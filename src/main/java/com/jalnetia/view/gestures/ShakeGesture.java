package com.jalnetia.view.gestures;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Recognizes a shake of the device through the accelerometer: two jolts above 2.5 g within half a
 * second. After a shake, jolts are ignored for a second, so one shake is reported once. connect()
 * and disconnect() may be repeated, or called in any order.
 */
public class ShakeGesture implements SensorEventListener {
	private static final float JOLT_G = 2.5f;
	private static final long JOLT_WINDOW_MS = 500;
	private static final long QUIET_MS = 1000;
	private final SensorManager sensorManager;
	private final ShakeGestureListener listener;
	private boolean connected;
	private long lastJolt = -QUIET_MS;
	private long lastShake = -QUIET_MS;

	public ShakeGesture(Context context, ShakeGestureListener listener) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.listener = listener;
	}

	/**
	 * Starts listening to the accelerometer, unless already listening or there is none. Events
	 * arrive on the main thread.
	 */
	public void connect() {
		if (connected || sensorManager == null) return;
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		connected = accelerometer != null && sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Stops listening, if listening.
	 */
	public void disconnect() {
		if (connected) {
			sensorManager.unregisterListener(this);
			connected = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = event.timestamp / 1000000;
		if (g < JOLT_G || now - lastShake < QUIET_MS) return;
		if (now - lastJolt <= JOLT_WINDOW_MS) {
			lastShake = now;
			lastJolt = -QUIET_MS;
			listener.shakeGesture();
		} else {
			lastJolt = now;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
