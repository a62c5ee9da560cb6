/*
 * Fuses gyroscope and accelerometer readings without a compass. Every filtered event calls
 * updateOrientation, which waits until both sensors have a reading and then advances MahonyAHRS by
 * the gyroscope time step. It converts the resulting quaternion to a 4x4 matrix, remaps it to the
 * screen axes and sends it on. lastTimestamp is reset by start, and the step is measured only
 * between gyroscope timestamps, so an accelerometer event with no new gyroscope reading gives dt 0
 * and is skipped.
 */
package com.zalvizo.panosphere.sensors.listeners;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Build;
import android.view.Display;

import com.zalvizo.panosphere.matrix.MahonyAHRS;
import com.zalvizo.panosphere.matrix.Quaternions;
import com.zalvizo.panosphere.sensors.CalibrationNeededListener;
import com.zalvizo.panosphere.sensors.OrientationListener;
import com.zalvizo.panosphere.sensors.SensorsFactory;
import com.zalvizo.panosphere.sensors.SensorsListener;
import com.zalvizo.panosphere.sensors.filters.SmoothedSensorListener;

// Fuses gyroscope and accelerometer values with a Mahony filter
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GyroscopeAccelerometerListener implements SensorsListener {
    private final SensorManager sensorManager;
    private final Display display;
    private final Sensor gyroscopeSensor;
    private final Sensor accelerometerSensor;
    private final SmoothedSensorListener accelerometerListener = new SmoothedSensorListener(this);
    private final SmoothedSensorListener gyroscopeListener = new SmoothedSensorListener(this);
    /**
     * Keeps a copy of the fused matrix before screen remapping; it holds the identity until the
     * first update.
     */
    private final float[] rotationMatrix = new float[16];
    private final float[] quaternionMatrix = new float[16];
    /**
     * Holds the fused orientation across updates; this Update overload takes no magnetometer
     * values.
     */
    private final MahonyAHRS ahrs = new MahonyAHRS();
    private final OrientationListener orientationListener;
    private final CalibrationNeededListener calibrationListener;

    /**
     * Zero means no step interval can be measured yet.
     */
    private long lastTimestamp = 0;

    public GyroscopeAccelerometerListener(OrientationListener orientationListener, CalibrationNeededListener calibrationListener, final Display display, final SensorManager sensorManager, final Sensor accelerometerSensor, final Sensor gyroscopeSensor) {
        this.display = display;
        this.sensorManager = sensorManager;
        this.accelerometerSensor = accelerometerSensor;
        this.gyroscopeSensor = gyroscopeSensor;
        this.orientationListener = orientationListener;
        this.calibrationListener = calibrationListener;
        Matrix.setIdentityM(rotationMatrix, 0);
    }

    private void updateOrientation() {
        final float[] accelerometer = accelerometerListener.getValues();
        final float[] gyro = gyroscopeListener.getValues();

        if (accelerometer != null && gyro != null) {
            final long timestamp = gyroscopeListener.getTimestamp();
            // The first complete pair of readings only records the time.
            if (lastTimestamp != 0) {
                final long dt = timestamp - lastTimestamp;
                // A repeated gyroscope timestamp, as when an accelerometer event fires, or an
                // earlier one returns without changing lastTimestamp.
                if (dt <= 0L) {
                    return;
                }
                // Gyroscope values come first, then accelerometer values. Nanoseconds are
                // converted to seconds, so a step of 5,000,000 ns becomes 0.005 s.
                ahrs.Update(gyro[0], gyro[1], gyro[2],
                        accelerometer[0], accelerometer[1], accelerometer[2],
                        dt * 0.000000001F);

                Quaternions.normalizedQuaternionToMatrix(ahrs.Quaternion, quaternionMatrix);
                System.arraycopy(quaternionMatrix, 0, rotationMatrix, 0, rotationMatrix.length);
                // Remapping happens after the copy, so rotationMatrix keeps the unremapped form.
                SensorsFactory.adjustScreenAxis(display, quaternionMatrix);
                orientationListener.setRotationMatrix(quaternionMatrix);
            }
            lastTimestamp = timestamp;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (calibrationListener != null) {
            calibrationListener.calibrationIsNeeded(accuracy);
        }
    }

    @Override
    public synchronized void sensorNotification(final Sensor sensor) {
        // Only accelerometer and gyroscope events trigger a fusion step.
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_GYROSCOPE:
                updateOrientation();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean hasAbsolutePositioning() {
        return false;
    }

    @Override
    public void start() {
        // The first reading after a pause only sets the start time again.
        lastTimestamp = 0;
        if (accelerometerSensor != null) {
            sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        if (gyroscopeSensor != null) {
            // The gyroscope runs at the fastest rate because its events drive every fusion step.
            sensorManager.registerListener(gyroscopeListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(accelerometerListener);
            sensorManager.unregisterListener(gyroscopeListener);
        }

    }
}
