/*
 * Builds orientation from gravity and magnetic readings. A filtered event from either sensor
 * triggers sensorNotification. Once both sensors have a reading, it computes a rotation matrix
 * with SensorManager.getRotationMatrix, remaps it to the screen axes and sends it to the
 * OrientationListener. The same rotationMatrix array is reused and passed on every update.
 */
package com.zalvizo.panosphere.sensors.listeners;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;

import com.zalvizo.panosphere.sensors.CalibrationNeededListener;
import com.zalvizo.panosphere.sensors.OrientationListener;
import com.zalvizo.panosphere.sensors.SensorsFactory;
import com.zalvizo.panosphere.sensors.SensorsListener;
import com.zalvizo.panosphere.sensors.filters.MagneticSensorFilteredListener;
import com.zalvizo.panosphere.sensors.filters.SmoothedSensorListener;

public class AccelerometerCompassListener implements SensorsListener {
    private final SensorManager sensorManager;
    private final Display display;
    private final Sensor magneticSensor;
    private final Sensor accelerometerSensor;
    /**
     * Both filters report back to this object; the magnetometer filter adds doubled smoothing and
     * the optional Z flip.
     */
    private final SmoothedSensorListener magneticListener = new MagneticSensorFilteredListener(this);
    private final SmoothedSensorListener accelerometerListener = new SmoothedSensorListener(this);
    /**
     * Sixteen elements, so getRotationMatrix writes the 4x4 form that adjustScreenAxis remaps.
     */
    private final float[] rotationMatrix = new float[16];
    private final OrientationListener orientationListener;
    private final CalibrationNeededListener calibrationListener;

    public AccelerometerCompassListener(OrientationListener orientationListener, CalibrationNeededListener calibrationListener , final Display display, final SensorManager sensorManager, final Sensor accelerometerSensor, final Sensor magneticSensor) {
        this.display = display;
        this.sensorManager = sensorManager;
        this.accelerometerSensor = accelerometerSensor;
        this.magneticSensor = magneticSensor;
        this.orientationListener = orientationListener;
        this.calibrationListener = calibrationListener;
    }

    /**
     * Accuracy changes from either sensor are forwarded unchanged.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (calibrationListener != null) {
            calibrationListener.calibrationIsNeeded(accuracy);
        }
    }

    @Override
    public synchronized void sensorNotification(Sensor sensor) {
        if (orientationListener != null) {
            if (accelerometerListener.getValues() != null && magneticListener.getValues() != null) {
                // getRotationMatrix returns false when the gravity reading is unusable, for
                // example in free fall, and then no matrix is sent. No inclination matrix is
                // requested.
                if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerListener.getValues(), magneticListener.getValues())) {
                    SensorsFactory.adjustScreenAxis(display, rotationMatrix);
                    orientationListener.setRotationMatrix(rotationMatrix);
                }
            }
        }
    }

    @Override
    public boolean hasAbsolutePositioning() {
        return true;
    }

    @Override
    public void start() {
        if (magneticSensor != null) {
            // Both sensors are registered at game rate.
            sensorManager.registerListener(magneticListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        if (accelerometerSensor != null) {
            sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void stop() {
        // Unregistering both filters stops all further updates to the OrientationListener.
        if (sensorManager != null) {
            sensorManager.unregisterListener(magneticListener);
            sensorManager.unregisterListener(accelerometerListener);
        }
    }

}
