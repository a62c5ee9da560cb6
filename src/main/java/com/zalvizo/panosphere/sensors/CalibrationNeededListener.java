/*
 * Callback that receives the accuracy value a sensor reports through a SensorsListener.
 */
package com.zalvizo.panosphere.sensors;

public interface CalibrationNeededListener {
    void calibrationIsNeeded(int accuracy);
}
