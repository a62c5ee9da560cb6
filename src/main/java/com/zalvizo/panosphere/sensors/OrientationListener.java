/*
 * Callback that receives each new 16-element rotation matrix produced by the sensor listeners.
 */
package com.zalvizo.panosphere.sensors;

public interface OrientationListener {
    void setRotationMatrix(float[] rotation_matrix);
}
