/*
 * Common lifecycle of the orientation strategies: start and stop register and unregister their
 * sensors, and filtered readings arrive through sensorNotification.
 */
package com.zalvizo.panosphere.sensors;

import android.hardware.Sensor;

public interface SensorsListener {
    public void onAccuracyChanged(Sensor sensor, int accuracy);

    public void sensorNotification(Sensor sensor);

    public void start();

    public void stop();

    public boolean hasAbsolutePositioning();
}
