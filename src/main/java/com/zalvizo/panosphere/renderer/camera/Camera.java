/*
 * Camera contract: accepts the screen size and writes its matrix into a caller's array.
 */
package com.zalvizo.panosphere.renderer.camera;

public interface Camera {
    void setScreenSize(int width, int height);

    float[] getMatrix(float[] matrix);
}
