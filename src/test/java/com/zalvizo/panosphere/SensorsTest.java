/*
 * Checks that the panorama camera follows orientation sensors and that sensor problems reach the
 * user as snackbar messages. Each test registers fake sensors with the shadow SensorManager, then
 * starts PanoSphereActivity, so the sensors already exist when the activity is built. It then
 * feeds events to the registered listeners and compares snapshots of the renderer's camera matrix.
 * The `sensors` field is set before each test, and `activity` is set only by start(), so the other
 * helpers must run after start().
 */
package com.zalvizo.panosphere;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SensorsTest {

    private SensorManager sensors;
    private PanoSphereActivity activity;

    @Before
    public void sensorManager() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Registers the new sensor with the shadow manager so that the activity can find it once it is
     * started.
     */
    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * Delivers one event to every listener currently registered with the manager; the timestamp is
     * in nanoseconds.
     */
    private void send(Sensor sensor, long timestamp, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(timestamp).setValues(values).build());
    }

    /**
     * Copies the matrix into a fresh 16-float array, so a snapshot taken earlier stays unchanged
     * and can be compared later.
     */
    private float[] cameraMatrix() {
        return activity.getPanoramaRenderer().getCamera().getMatrix(new float[16]);
    }

    private void start() {
        activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
    }

    /**
     * Idles the main looper first, so that any snackbar work already posted runs before its text
     * is read.
     */
    private String snackbar() {
        ShadowLooper.idleMainLooper();
        return PanoSphereLauncher.snackbar(activity);
    }

    @Test
    public void rotationVectorTurnsTheCameraAndLowAccuracyAsksForCalibration() {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        start();
        float[] before = cameraMatrix();
        // The values are the rotation-vector quaternion x, y, z, w; with z and w both at 0.7071
        // this is a quarter turn about the z axis.
        send(rotation, 1, 0f, 0f, 0.7071f, 0.7071f);
        assertFalse(Arrays.equals(before, cameraMatrix()));

        // Iterates over a copy, so a listener that registers or unregisters inside the callback
        // does not disturb the loop.
        for (SensorEventListener listener : new ArrayList<>(shadowOf(sensors).getListeners())) {
            listener.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        }
        assertEquals(activity.getString(R.string.message_calibration), snackbar());
    }

    @Test
    public void accelerometerWithCompassTurnsTheCamera() {
        Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = add(Sensor.TYPE_MAGNETIC_FIELD);
        start();
        float[] before = cameraMatrix();
        // Gravity along y, as for an upright device, followed by a magnetic reading: the camera
        // only has to move once both kinds of sensor have reported.
        send(accelerometer, 1, 0f, 9.8f, 0f);
        send(compass, 1, 0f, 20f, -40f);
        assertFalse(Arrays.equals(before, cameraMatrix()));
    }

    @Test
    public void gyroscopeWithAccelerometerTurnsTheCamera() {
        Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = add(Sensor.TYPE_GYROSCOPE);
        start();
        float[] before = cameraMatrix();
        send(accelerometer, 1, 0f, 9.8f, 0f);
        // The gyroscope samples are 50,000,000 − 1,000,000 = 49,000,000 ns apart, which is 0.049
        // s; at 1 rad/s about y that covers about 0.049 rad.
        send(gyroscope, 1_000_000, 0f, 1f, 0f);
        send(gyroscope, 50_000_000, 0f, 1f, 0f);
        assertFalse(Arrays.equals(before, cameraMatrix()));
    }

    @Test
    public void withoutSensorsTheUserIsWarned() {
        // No sensor is added here, so the activity starts with none of either kind.
        start();
        assertEquals(activity.getString(R.string.error_no_orientation_sensors), snackbar());
    }
}
