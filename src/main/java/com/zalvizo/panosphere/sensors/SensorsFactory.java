/*
 * Chooses one orientation strategy from the sensors the device offers, builds the matching
 * SensorsListener, and can list which of four sensor types are present. It also holds static state
 * shared by every listener for screen-axis remapping. Each listener passes its rotation matrix
 * through adjustScreenAxis before handing it to the OrientationListener. The display rotation is
 * read on the first such call and reused until resetDisplayOrientation clears it. remappedMatrix
 * is a single static scratch buffer used by all callers.
 */
package com.zalvizo.panosphere.sensors;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvizo.panosphere.sensors.listeners.AccelerometerCompassListener;
import com.zalvizo.panosphere.sensors.listeners.GyroscopeAccelerometerCompassListener;
import com.zalvizo.panosphere.sensors.listeners.GyroscopeAccelerometerListener;
import com.zalvizo.panosphere.sensors.listeners.RotationSensorListener;
import com.zalvizo.panosphere.services.settings.Settings;

import java.util.ArrayList;
import java.util.List;

@TargetApi (Build.VERSION_CODES.GINGERBREAD)
public class SensorsFactory {

    // Output buffer for remapCoordinateSystem, copied back into the caller's array afterwards; the
    // callers shown here pass 16-element arrays, which match its size.
    private static float[] remappedMatrix = new float[16];
    // Only meaningful while rotationCaptured is true.
    private static int savedRotation;
    private static boolean rotationCaptured;

    // Throws instead of returning null, so callers deal with a missing sensor service only through
    // the exception path.
    private static SensorManager getSensorManager(Context context) throws Exception {
        Object sensor_manager = context.getSystemService(Context.SENSOR_SERVICE);
        if (sensor_manager == null || !(sensor_manager instanceof SensorManager)) {
            throw new Exception("No sensor manager");
        }
        return (SensorManager) sensor_manager;
    }

    // Rewrites rotationMatrix in place so its axes follow the screen rather than the device's
    // natural orientation. Because the rotation is cached, a screen turned after the first call
    // keeps the old mapping until resetDisplayOrientation is called.
    public static void adjustScreenAxis(Display display, float[] rotationMatrix) {
        // API LEVEL 9+
        // Value is read only once at first and then assumed constant
        int orientation;
        if (rotationCaptured) {
            orientation = savedRotation;
        } else {
            orientation = display.getRotation();
            savedRotation = orientation;
            rotationCaptured = true;
        }
        // Natural orientation needs no remapping
        if (orientation != Surface.ROTATION_0) {
            int X = SensorManager.AXIS_X;
            int Y = SensorManager.AXIS_Y;
            switch (orientation) {
                // For example, at ROTATION_90 device Y becomes screen X and device minus X becomes
                // screen Y.
                case Surface.ROTATION_90: {
                    // landscape mode
                    X = SensorManager.AXIS_Y;
                    Y = SensorManager.AXIS_MINUS_X;
                }
                break;
                case Surface.ROTATION_180: {
                    X = SensorManager.AXIS_MINUS_X;
                    Y = SensorManager.AXIS_MINUS_Y;
                }
                break;
                case Surface.ROTATION_270: {
                    X = SensorManager.AXIS_MINUS_Y;
                    Y = SensorManager.AXIS_X;
                }
                break;

            }
            // remapCoordinateSystem needs an input and an output that are different arrays, so it
            // writes to the scratch buffer and the result is then copied back.
            SensorManager.remapCoordinateSystem(rotationMatrix, X, Y, remappedMatrix);
            System.arraycopy(remappedMatrix, 0, rotationMatrix, 0, rotationMatrix.length);
        }
    }

    // Makes the next adjustScreenAxis call read the display rotation again; call it whenever the
    // screen rotation may have changed.
    public static void resetDisplayOrientation() {
        rotationCaptured = false;
    }

    // Returns sensor names in a fixed order, with one entry for each default sensor found. The
    // list is empty if the device has none of these sensors, and holds just "None" if no sensor
    // manager can be obtained.
    public static List<String> diagnoseAvailableSensors(Context context) {
        List<String> diagnosis = new ArrayList<String>(8);
        try {
            SensorManager mSensorManager = getSensorManager(context);
            Sensor rotSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            Sensor accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor gyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (rotSensor != null) {
                diagnosis.add("RotationVectorSensor");
            }
            if (accSensor != null) {
                diagnosis.add("AccelerationSensor");
            }
            if (magSensor != null) {
                diagnosis.add("MagneticFieldSensor");
            }
            if (gyroSensor != null) {
                diagnosis.add("GyroscopeSensor");
            }
        } catch (Exception e) {
            diagnosis.add("None");
        }
        return diagnosis;
    }

    // Tries strategies from most to least capable. Example: a device with an accelerometer and a
    // gyroscope but no magnetometer gets GyroscopeAccelerometerListener. A device without an
    // accelerometer gets the exception, even if it has a gyroscope and a compass. The rotation
    // vector path is skipped when compass reversal is on, because that reversal happens in
    // MagneticSensorFilteredListener on raw magnetometer readings, which RotationSensorListener
    // does not use.
    public static SensorsListener getSensorsListener(Context context, OrientationListener orientationListener, CalibrationNeededListener calibrationListener) throws Exception {
        // The display is handed to every listener so that adjustScreenAxis can read its rotation.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        SensorManager mSensorManager = getSensorManager(context);
        // The rotation vector sensor is skipped when the compass Z axis has to be reversed
        Sensor rotSensor = !Settings.getInstance().isReverseCompassZAxis() ? mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        if (rotSensor != null) {
            return new RotationSensorListener(orientationListener, calibrationListener, display, mSensorManager, rotSensor);
        } else {
            Sensor accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor gyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (accSensor != null) {
                if (gyroSensor != null && magSensor != null) {
                    return new GyroscopeAccelerometerCompassListener(orientationListener, calibrationListener, display, mSensorManager, accSensor, magSensor, gyroSensor);
                } else if (magSensor != null) {
                    return new AccelerometerCompassListener(orientationListener, calibrationListener, display, mSensorManager, accSensor, magSensor);
                } else if (gyroSensor != null) {
                    return new GyroscopeAccelerometerListener(orientationListener, calibrationListener, display, mSensorManager, accSensor, gyroSensor);
                }
            }
        }
        // Reached when there is no accelerometer, or only an accelerometer with neither a
        // gyroscope nor a magnetometer.
        throw new Exception("This application requires at least a compass and an accelerometer or a gyroscope.");
    }

}
