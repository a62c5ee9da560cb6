/*
 * Event holding a camera view matrix; the same array reference is stored and returned, not copied.
 */
package com.zalvizo.panosphere.events;

/**
 * Carries the camera view matrix.
 */
public class ViewMatrixEvent {

    private final float[] matrix;

    public ViewMatrixEvent(float[] matrix) {
        this.matrix = matrix;
    }

    public float[] getMatrix() {
        return matrix;
    }
}
