/*
 * Orientation camera whose perspective matrix the caller supplies, with matrix recomputation made
 * a no-op.
 */
package com.zalvizo.panosphere.renderer.image2d.camera;

public class StereoscopicCamera extends ConstrainedOrientationCamera {
    public void setStereoPerspectiveMatrix(float[] sideMatrix) {
        setPerspectiveMatrix(sideMatrix);
    }

    @Override
    protected void recomputeMatrix() {

    }
}
