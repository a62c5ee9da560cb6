package com.zalvizo.panosphere.renderer;

public interface TouchOrientationListener
{
    /**
     * Fills the given array and returns it, so the caller can reuse its storage.
     */
    float[] getMatrix(float[] m);
    void setOrientation(float[] matrix);
    /**
     * The value is a percentage.
     */
    void handleZoomChange(float zoomPercent);

}
