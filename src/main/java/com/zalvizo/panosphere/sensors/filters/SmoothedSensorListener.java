/*
 * Exponential smoothing stage between the Android sensor manager and a SensorsListener. Each event
 * updates the stored filtered values and timestamp, and then the owning listener is told which
 * sensor fired; the owner reads the values back with getValues. The first reading is stored
 * unchanged, and later readings are blended into it.
 */
package com.zalvizo.panosphere.sensors.filters;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.zalvizo.panosphere.sensors.SensorsListener;
import com.zalvizo.panosphere.services.settings.SensorSmoothing;
import com.zalvizo.panosphere.services.settings.Settings;

/**
 * Low-pass filters sensor values before notifying the listener
 */
public class SmoothedSensorListener implements SensorEventListener {
    /**
     * The smoothing factor is the weight kept by the previous filtered value, so 0 lets raw
     * readings through unchanged.
     */
    public static final float LowSmoothing = 0.0f;
    public static final float MediumSmoothing = 0.1f;
    public static final float HighSmoothing = 0.3f;
    private final SensorsListener listener;
    private float smoothingFactor = LowSmoothing;
    /**
     * Stays null until the first event; owners check for null to learn that a reading has arrived.
     */
    private float[] filteredValues = null;
    private long timestamp = 0;

    public SmoothedSensorListener(final SensorsListener listener) {
        this.listener = listener;
        SensorSmoothing ss = Settings.getInstance().getSensorSmoothing();
        if(ss != null) {
            this.smoothingFactor = ss.getSmoothingFactor();
        }
    }

    public SmoothedSensorListener(final SensorsListener listener, float smoothingFactor) {
        this.listener = listener;
        this.smoothingFactor = smoothingFactor;
    }


    /**
     * Writes the weighted sum into valuesTable itself and returns that same array.
     */
    private static float[] blend(float[] valuesTable, float factorTable, float[] otherValuesTable, float factorOther) {
        int length = valuesTable.length;
        for (int i = 0; i < length; i++) {
            valuesTable[i] = valuesTable[i] * factorTable + otherValuesTable[i] * factorOther;
        }
        return valuesTable;
    }

    private void applyFilter(float[] values) {
        if (filteredValues == null) {
            // Initialize without any filtering
            filteredValues = new float[values.length];
            System.arraycopy(values, 0, filteredValues, 0, values.length);
        } else {
            if (values.length == filteredValues.length) {
                // Example with factor 0.3: an old value of 10 and a new value of 20 give 10*0.3 +
                // 20*0.7 = 17. A reading whose length differs from the stored one is ignored, and
                // the old values are kept.
                blend(filteredValues, smoothingFactor, values, 1.0f - smoothingFactor);
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the internal array, which later events overwrite.
     */
    public float[] getValues() {
        return filteredValues;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        listener.onAccuracyChanged(sensor, accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Nanosecond event time; the gyroscope strategies derive their integration step from it.
        this.timestamp = event.timestamp;
        applyFilter(event.values);
        // Notification comes after filtering, so the owner reads the updated values.
        listener.sensorNotification(event.sensor);
    }
}
