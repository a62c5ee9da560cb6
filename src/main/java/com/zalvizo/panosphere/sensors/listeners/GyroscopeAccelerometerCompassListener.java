/*
 * Fuses gyroscope, accelerometer and compass readings. Every filtered event calls
 * updateOrientation, which waits until all three have a reading, then advances MahonyAHRS by the
 * gyroscope time step. It converts the resulting quaternion to a 4x4 matrix, remaps it to the
 * screen axes and sends it on. lastTimestamp carries the last gyroscope time between calls, and
 * start resets it to zero. Because the step is measured only between gyroscope timestamps, an
 * accelerometer or compass event with no new gyroscope reading yields dt 0 and is skipped.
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
import com.zalvizo.panosphere.sensors.filters.MagneticSensorFilteredListener;
import com.zalvizo.panosphere.sensors.filters.SmoothedSensorListener;

// Fuses gyroscope, accelerometer and compass values with a Mahony filter
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GyroscopeAccelerometerCompassListener implements SensorsListener {
    private final SensorManager sensorManager;
    private final Display display;
    private final Sensor magneticSensor;
    private final Sensor gyroscopeSensor;
    private final Sensor accelerometerSensor;
    private final SmoothedSensorListener magneticListener = new MagneticSensorFilteredListener(this);
    private final SmoothedSensorListener accelerometerListener = new SmoothedSensorListener(this);
    private final SmoothedSensorListener gyroscopeListener = new SmoothedSensorListener(this);
    /**
     * Keeps a copy of the fused matrix before screen remapping; it holds the identity until the
     * first update.
     */
    private final float[] rotationMatrix = new float[16];
    private final float[] quaternionMatrix = new float[16];
    /**
     * Holds the fused orientation across updates; its Quaternion is read after each Update.
     */
    private final MahonyAHRS ahrs = new MahonyAHRS();
    private final OrientationListener orientationListener;
    private final CalibrationNeededListener calibrationListener;

    /**
     * Zero means no step interval can be measured yet.
     */
    private long lastTimestamp = 0;

    public GyroscopeAccelerometerCompassListener(OrientationListener orientationListener, CalibrationNeededListener calibrationListener, final Display display, final SensorManager sensorManager, final Sensor accelerometerSensor, final Sensor magneticSensor, final Sensor gyroscopeSensor) {
        this.display = display;
        this.sensorManager = sensorManager;
        this.accelerometerSensor = accelerometerSensor;
        this.magneticSensor = magneticSensor;
        this.gyroscopeSensor = gyroscopeSensor;
        this.orientationListener = orientationListener;
        this.calibrationListener = calibrationListener;
        Matrix.setIdentityM(rotationMatrix, 0);
    }

    private void updateOrientation() {
        final float[] accelerometer = accelerometerListener.getValues();
        final float[] magnetometer = magneticListener.getValues();
        final float[] gyro = gyroscopeListener.getValues();

        if (accelerometer != null && magnetometer != null && gyro != null) {
            // Only the gyroscope timestamp counts, since the gyroscope rate sets the integration
            // step.
            final long timestamp = gyroscopeListener.getTimestamp();
            // The first complete set of readings only records the time, because there is no
            // interval yet.
            if (lastTimestamp != 0) {
                final long dt = timestamp - lastTimestamp;
                // Returns without touching lastTimestamp. This happens for a repeated gyroscope
                // timestamp, for example when an accelerometer event fires, or for an earlier one.
                if (dt <= 0L) {
                    return;
                }
                // Arguments go in the order gyroscope, accelerometer, magnetometer. Nanoseconds
                // are converted to seconds, so a step of 5,000,000 ns becomes 0.005 s.
                ahrs.Update(gyro[0], gyro[1], gyro[2],
                        accelerometer[0], accelerometer[1], accelerometer[2],
                        magnetometer[0], magnetometer[1], magnetometer[2],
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
        // Only these three sensor types trigger a fusion step; any other type is ignored.
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_MAGNETIC_FIELD:
            case Sensor.TYPE_GYROSCOPE:
                updateOrientation();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean hasAbsolutePositioning() {
        return true;
    }

    @Override
    public void start() {
        // The first reading after a pause only sets the start time again.
        lastTimestamp = 0;
        if (magneticSensor != null) {
            sensorManager.registerListener(magneticListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        if (accelerometerSensor != null) {
            sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        if (gyroscopeSensor != null) {
            // The gyroscope runs at the fastest rate because its events drive every fusion step;
            // the other sensors run at game rate.
            sensorManager.registerListener(gyroscopeListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(magneticListener);
            sensorManager.unregisterListener(accelerometerListener);
            // The gyroscope filter is unregistered together with the other two.
            sensorManager.unregisterListener(gyroscopeListener);
        }
    }
}
