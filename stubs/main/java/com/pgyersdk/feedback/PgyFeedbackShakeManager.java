// Stand-in for the Pgyer SDK's shake-to-feedback (com.pgyersdk.feedback), written for this
// project: the SDK is not served by any package registry. A shake opens PgyFeedback's dialog.
package com.pgyersdk.feedback;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class PgyFeedbackShakeManager {
	/** Acceleration over this many g counts as a shake; shakes within SHAKE_GAP_MS are one. */
	private static final float SHAKE_G = 2.5f;
	private static final long SHAKE_GAP_MS = 1500;
	private static SensorManager sensorManager;
	private static SensorEventListener listener;

	public static void register(final Activity activity, final String appId) {
		unregister();
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null)
			return;
		listener = new SensorEventListener() {
			private long lastShake = 0;

			public void onSensorChanged(SensorEvent event) {
				float x = event.values[0], y = event.values[1], z = event.values[2];
				double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
				long now = System.currentTimeMillis();
				if (g > SHAKE_G && now - lastShake > SHAKE_GAP_MS) {
					lastShake = now;
					PgyFeedback.getInstance().show(activity, appId);
				}
			}

			public void onAccuracyChanged(Sensor s, int accuracy) {
			}
		};
		sensorManager = manager;
		sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public static void unregister() {
		if (sensorManager != null && listener != null)
			sensorManager.unregisterListener(listener);
		sensorManager = null;
		listener = null;
	}
}
