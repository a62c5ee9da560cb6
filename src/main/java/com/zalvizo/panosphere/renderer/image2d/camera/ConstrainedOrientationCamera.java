package com.zalvizo.panosphere.renderer.image2d.camera;

import android.opengl.Matrix;

import com.zalvizo.panosphere.renderer.camera.OrientationCamera;

/**
 * Camera that takes the device orientation in account.
 *
 * The camera outputs a 4x4 rotation matrix which is then used as the MODEL matrix,
 * with the device roll applied and the horizon kept level.
 */
public class ConstrainedOrientationCamera extends OrientationCamera {

    private boolean needAdjustOrientation = true;

    /**
     * Frustum edge coordinates.
     */
    private float[] frustumEdgeX;
    private float[] frustumEdgeY;
    private float[][] rowBuffers;

    private final float[] orientation = new float[]{0, 0, 0};

    private final static float[] bottomFixation = new float[]{1, 0, 0, 1};

    private float currentRoll = 0f;


    // Buffers allocated once and for all to reduce GC overhead.

    /**
     * 4x4 oriented matrix.
     */
    private final float[] resultMatrix = new float[16];
    /**
     * Axis used to level the horizon.
     */
    private final float[] rollAxis = new float[4];
    /**
     * The inverse orientation matrix.
     */
    private final float[] inverseMatrix = new float[16];
    /**
     * Used to compute a rotation around axis Z for the roll.
     */
    private final float[] rollMatrix = new float[16];


    public void setVerticalAngle(float verticalAngle) {

    }

    /**
     * Computes the frustum edge coordinates for the given screen size.
     *
     * @param width the width of the screen in pixels
     * @param height the height of the screen in pixels
     */
    private void computeFrustumBounds(int width, int height) {
        frustumEdgeX = new float[4];
        frustumEdgeY = new float[4];
        rowBuffers = new float[4][];

        // One four-element row buffer per frustum corner; the loop bound comes from frustumEdgeX,
        // which has four entries.
        for(int i=0, i0=frustumEdgeX.length ; i<i0 ; ++i) {
            rowBuffers[i] = new float[4];
        }

        // Half-width of the frustum at unit height; e.g. 1920x1080 gives 1920/2160 ≈ 0.889, while
        // the Y edges stay at ±0.5.
        float frustumHalfWidth = ((float)width)/(2*height);
        frustumEdgeX[0] = -frustumHalfWidth;
        frustumEdgeX[1] = frustumHalfWidth;
        frustumEdgeX[2] = -frustumHalfWidth;
        frustumEdgeX[3] = frustumHalfWidth;

        float fyBottom = -0.5f;
        float fyTop = 0.5f;
        frustumEdgeY[0] = fyTop;
        frustumEdgeY[1] = fyTop;
        frustumEdgeY[2] = fyBottom;
        frustumEdgeY[3] = fyBottom;
    }

    public float getCurrentRoll() {
        return currentRoll;
    }

    /**
     * Returns the model matrix with the roll applied and the horizon kept level.
     *
     * @param rotationMatrix the matrix to populate with the components of the transformation matrix
     * @return rotationMatrix
     */
    @Override
    public  synchronized float[] getRotationMatrix(float[] rotationMatrix) {
        float[] intermediateMatrix = super.getRotationMatrix(rotationMatrix);

        // Locks orientation so setOrientation cannot overwrite the angles while they are being
        // read.
        synchronized(orientation) {
            // We use Z axis for roll in order to maintain an horizontal horizon as much as possible.
            Matrix.setRotateM(rollMatrix, 0, (float) Math.toDegrees(orientation[2]), 0, 0, -1);
            Matrix.multiplyMM(resultMatrix, 0, intermediateMatrix, 0, rollMatrix, 0);

            // If adjustment is wanted and the first orientation angle is not negligible
            if(needAdjustOrientation && Math.abs(orientation[0]) > 0.01F) {
                // We need to maintain the horizon as horizontal as possible.
                // The following adjustment works by inverting the orientation matrix in order to find
                // the real-world x axis we have to rotate around and rotate around it.
                Matrix.invertM( inverseMatrix, 0, resultMatrix, 0);
                // Maps the world X axis (w=1) through the inverse so the rotation in rotateM
                // happens around that axis in model space.
                Matrix.multiplyMV(rollAxis, 0, inverseMatrix, 0, bottomFixation, 0);
                Matrix.rotateM(resultMatrix, 0, (float) Math.toDegrees(orientation[0]),
                        rollAxis[0], rollAxis[1], rollAxis[2]);
            }
        }
        // Result is copied into the caller's array, so the method fills the caller's array even
        // when the parent returned a different one.
        System.arraycopy(resultMatrix, 0, rotationMatrix, 0, resultMatrix.length);

        return rotationMatrix;
    }

    public boolean isNeedAdjustOrientation() {
        return needAdjustOrientation;
    }

    @Override
    public void setFovY(float fovY) {
        super.setFovY(fovY);
    }

    public void setNeedAdjustOrientation(boolean needAdjustOrientation) {
        this.needAdjustOrientation = needAdjustOrientation;
    }

    /**
     * Called when view orientation changes.
     *
     * @param orientationRadians device orientation in radians
     */
    public void setOrientation(float[] orientationRadians) {
        synchronized (orientation) {
            // Extra trailing entries are ignored; only the first three angles are copied.
            if(orientationRadians.length<orientation.length) {
                throw new IllegalArgumentException("Orientation must be at least of length "+orientation.length);
            }

            System.arraycopy(orientationRadians, 0, orientation, 0, orientation.length);
        }
    }

    @Override
    public void setScreenSize(int width, int height) {
        // The frustum bounds are computed before the parent is told the new size.
        computeFrustumBounds(width, height);
        super.setScreenSize(width, height);
    }
}
