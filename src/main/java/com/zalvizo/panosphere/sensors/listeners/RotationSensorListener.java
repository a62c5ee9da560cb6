/*
 * Derives orientation from the platform rotation vector sensor. Each smoothed reading is turned
 * into a 4x4 rotation matrix with getRotationMatrixFromVector, remapped to the screen axes and
 * sent to the OrientationListener in the same reused array. start calls stop first, so a repeated
 * start does not register the filter twice.
 */
package com.zalvizo.panosphere.sensors.listeners;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import com.zalvizo.panosphere.sensors.CalibrationNeededListener;
import com.zalvizo.panosphere.sensors.OrientationListener;
import com.zalvizo.panosphere.sensors.SensorsFactory;
import com.zalvizo.panosphere.sensors.SensorsListener;
import com.zalvizo.panosphere.sensors.filters.SmoothedSensorListener;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RotationSensorListener implements SensorsListener {
    private final OrientationListener orientationListener;
    private final CalibrationNeededListener calibrationListener;
    private final SensorManager sensorManager;
    private final Display display;
    private final Sensor rotationSensor;
    /**
     * Smoothing blends the rotation vector components one by one.
     */
    private final SmoothedSensorListener vectorListener = new SmoothedSensorListener(this);
    /**
     * Sixteen elements, so the conversion writes the 4x4 form that adjustScreenAxis remaps.
     */
    private final float[] rotationMatrix = new float[16];



    public RotationSensorListener(OrientationListener orientationListener, CalibrationNeededListener calibrationListener, final Display display, final SensorManager sensorManager, final Sensor rotationSensor) {
        this.display = display;
        this.sensorManager = sensorManager;
        this.rotationSensor = rotationSensor;
        this.orientationListener = orientationListener;
        this.calibrationListener = calibrationListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (this.calibrationListener != null) {
            calibrationListener.calibrationIsNeeded(accuracy);
        }
    }

    @Override
    public synchronized void sensorNotification(final Sensor sensor) {
        if (orientationListener != null) {
            final float[] values = vectorListener.getValues();
            if (values != null) {
                try {
                    // Some platform versions reject rotation vectors longer than they expect and
                    // throw IllegalArgumentException; the catch retries with the first three
                    // components.
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
                } catch (IllegalArgumentException e) {
                    // With three or fewer components there is no retry. The matrix keeps its
                    // previous contents, all zeros before any success, and is still sent.
                    if (values.length > 3) {
                        // With only the x, y and z components, getRotationMatrixFromVector
                        // computes the scalar part itself.
                        float[] quat = {
                                values[0],
                                values[1],
                                values[2]
                        };
                        SensorManager.getRotationMatrixFromVector(
                                rotationMatrix, quat);
                    }
                }
                SensorsFactory.adjustScreenAxis(display, rotationMatrix);
                orientationListener.setRotationMatrix(rotationMatrix);
            }
        }
    }

    @Override
    public boolean hasAbsolutePositioning() {
        return true;
    }

    @Override
    public void start() {
        // Removes any earlier registration first, so calling start twice leaves only one.
        stop();
        if (rotationSensor != null) {
            if (sensorManager != null) {
                Log.d("RotationSensorListener", "Registering RotationSensorListener");
                sensorManager.registerListener(vectorListener, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    public void stop() {
        if (sensorManager != null) {
            Log.d("RotationSensorListener", "Unregistering RotationSensorListener");
            // Unregistering the filter stops all further updates to the OrientationListener.
            sensorManager.unregisterListener(vectorListener);
        }
    }
}
