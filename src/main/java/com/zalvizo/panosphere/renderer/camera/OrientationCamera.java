/*
 * Camera whose matrix is the perspective projection multiplied by a rotation, which starts at -90
 * degrees about the X axis and is replaced by each orientation update.
 */
package com.zalvizo.panosphere.renderer.camera;

import android.opengl.Matrix;

import com.zalvizo.panosphere.sensors.OrientationListener;

public class OrientationCamera extends PerspectiveCamera
        implements OrientationListener {
    /**
     * Scratch arrays reused by each getMatrix call; because getMatrix is synchronized, concurrent
     * calls never use them at the same time.
     */
    private final float[] cameraMatrix = new float[16];
    private final float[] rotationMatrix = new float[16];
    private final float[] baseRotation = new float[16];

    public OrientationCamera() {
        // Initial rotation: -90 degrees around the X axis
        Matrix.setRotateM(baseRotation, 0, -90, 1, 0, 0);
    }

    @Override
    public synchronized float[] getMatrix(float[] matrix) {
        // Locks with setRotationMatrix, so a copy in progress is never read half-updated.
        Matrix.multiplyMM(matrix, 0, super.getMatrix(cameraMatrix), 0, getRotationMatrix(rotationMatrix), 0);
        return matrix;
    }

    public float[] getRotationMatrix(float[] m) {
        System.arraycopy(baseRotation, 0, m, 0, baseRotation.length);
        return m;
    }

    @Override
    public synchronized void setRotationMatrix(float[] matrix) {
        // Anything other than 16 floats is rejected before baseRotation is touched.
        if (matrix.length != 16)
            throw new IllegalArgumentException("Matrix must be exactly 4x4 (16 floats)");
        System.arraycopy(matrix, 0, baseRotation, 0, matrix.length);
    }
}
