/*
 * Turns accelerometer and magnetometer readings into a compass azimuth for a single listener. The
 * constructor looks up both default sensors, start registers this object for both at game rate,
 * and stop unregisters it. Each event overwrites the matching three-value buffer. Once both
 * buffers have been filled, each later event that yields a rotation matrix sends an azimuth in
 * degrees to the listener, if one is set.
 */
package com.nornerex.core.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Magnetic compass from the accelerometer and the magnetic field sensor: reports the azimuth of
 * the device in degrees (0 = north, clockwise) to its listener while started.
 */
public class Compass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    private final Sensor mMagnetometer;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private boolean mHasGravity;
    private boolean mHasGeomagnetic;
    private CompassListener mListener;

    public Compass(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public boolean isCompassAvailable() {
        // Both sensors are needed; with either one null no azimuth can be computed.
        return mAccelerometer != null && mMagnetometer != null;
    }

    public void setListener(CompassListener listener) {
        mListener = listener;
    }

    public void start() {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies the values so the reading outlives the event object.
            System.arraycopy(event.values, 0, mGravity, 0, 3);
            mHasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
            mHasGeomagnetic = true;
        }
        // The flags are never cleared, so after stop and start the old readings are used until
        // fresh ones arrive.
        if (!mHasGravity || !mHasGeomagnetic) return;
        float[] rotation = new float[9];
        // A false result, as in free fall, skips the event.
        if (SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // orientation[0] is in radians, -π..π; -90° gives (-90 + 360) % 360 = 270, and 90°
            // gives 450 % 360 = 90.
            float azimuth = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
            if (mListener != null) mListener.onNewAzimuth(azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
