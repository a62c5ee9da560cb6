package com.zalvizo.panosphere.renderer;

public interface TouchOrientationListener
{
    /**
     * Fills the given array and returns it, so the caller can reuse its storage.
     */
    float[] getMatrix(float[] m);
    void setOrientation(float[] matrix);
    /**
     * The value multiplies the field of view.
     */
    void handleZoomChange(float zoomScale);

}
