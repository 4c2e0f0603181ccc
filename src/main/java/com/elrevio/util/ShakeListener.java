package com.elrevio.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;

/**
 * Tells a listener when the device is shaken, from the accelerometer. A shake is a few quick
 * strong movements within a short time; after one is reported, the next can come only after a
 * pause. Listens between resume() and pause().
 */
public class ShakeListener implements SensorEventListener {

	private static final String TAG = ShakeListener.class.getSimpleName();

	public interface OnShakeListener {
		void onShake();
	}

	/** Acceleration beyond gravity, in g, that counts as a jolt. */
	private static final float JOLT_THRESHOLD_G = 1.7f;
	/** Jolts needed for a shake. */
	private static final int SHAKE_COUNT = 3;
	/** Jolts further apart than this start over. */
	private static final long SHAKE_TIMEOUT_MS = 500;
	/** Jolts closer than this count once. */
	private static final long JOLT_SLOP_MS = 100;
	/** Quiet time after a reported shake. */
	private static final long SHAKE_PAUSE_MS = 1000;

	private final Context mContext;
	private SensorManager mSensorMgr;
	private OnShakeListener mShakeListener;
	private int mJoltCount;
	private long mLastJoltTime;
	private long mLastShakeTime;

	public ShakeListener() {
		this(AppResource.getInstance());
	}

	public ShakeListener(Context context) {
		mContext = context;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	/**
	 * Starts listening to the accelerometer. Devices without one are logged and ignored.
	 */
	public void resume() {
		if (mSensorMgr == null) {
			mSensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		}
		if (mSensorMgr == null) {
			LogMgr.warn(TAG, "Sensors not supported");
			return;
		}
		Sensor accelerometer = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null || !mSensorMgr.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
			LogMgr.warn(TAG, "Accelerometer not supported");
			mSensorMgr.unregisterListener(this);
		}
		mJoltCount = 0;
	}

	/**
	 * Stops listening.
	 */
	public void pause() {
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this);
		}
		mJoltCount = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || event.values.length < 3) {
			return;
		}
		onAcceleration(event.values[0], event.values[1], event.values[2], System.currentTimeMillis());
	}

	/**
	 * One accelerometer reading (m/s², gravity included) at time now (ms).
	 */
	void onAcceleration(float x, float y, float z, long now) {
		float gX = x / SensorManager.GRAVITY_EARTH;
		float gY = y / SensorManager.GRAVITY_EARTH;
		float gZ = z / SensorManager.GRAVITY_EARTH;
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce < JOLT_THRESHOLD_G) {
			return;
		}
		if (now - mLastShakeTime < SHAKE_PAUSE_MS) {
			return;
		}
		if (now - mLastJoltTime < JOLT_SLOP_MS) {
			return;
		}
		if (now - mLastJoltTime > SHAKE_TIMEOUT_MS) {
			mJoltCount = 0;
		}
		mLastJoltTime = now;
		mJoltCount++;
		if (mJoltCount >= SHAKE_COUNT) {
			mJoltCount = 0;
			mLastShakeTime = now;
			OnShakeListener listener = mShakeListener;
			if (listener != null) {
				listener.onShake();
			}
		}
	}
}
