/*
 * Smoothing stage for magnetometer readings. By default it smooths twice as strongly as the plain
 * filter. When the compass-reversal setting is on, it flips the Z component of each reading before
 * that reading is filtered.
 */
package com.zalvizo.panosphere.sensors.filters;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.zalvizo.panosphere.sensors.SensorsListener;
import com.zalvizo.panosphere.services.settings.SensorSmoothing;
import com.zalvizo.panosphere.services.settings.Settings;

public class MagneticSensorFilteredListener extends SmoothedSensorListener {
    private boolean reverseZAxis;

    /**
     * Example: a setting factor of 0.3 gives 0.6, so each new reading contributes 40 percent. With
     * no setting the factor is LowSmoothing, which means no smoothing.
     */
    private static float getScaledSmoothing(){
        SensorSmoothing ss = Settings.getInstance().getSensorSmoothing();
        if(ss != null){
            return ss.getSmoothingFactor() * 2.0f;
        }else{
            return SmoothedSensorListener.LowSmoothing;
        }
    }

    /**
     * Read once at construction, so a later change to the setting affects only listeners created
     * after it.
     */
    private void loadReverseAxisSetting()
    {
        this.reverseZAxis = Settings.getInstance().isReverseCompassZAxis();
    }

    public MagneticSensorFilteredListener(SensorsListener listener) {
        super(listener, getScaledSmoothing());
        loadReverseAxisSetting();
    }

    public MagneticSensorFilteredListener(SensorsListener listener, float smoothingFactor) {
        super(listener, smoothingFactor);
        loadReverseAxisSetting();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The negation changes event.values in place, so it must run before super copies or blends
        // those values.
        if (reverseZAxis && event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && event.values.length >= 3) {
            event.values[2] = -event.values[2];
        }
        super.onSensorChanged(event);
    }

}
