/*
 * Perspective projection camera that rebuilds its matrix lazily. Each setter stores a value and
 * marks the matrix invalid, and the next getMatrix recomputes the matrix once and copies it into
 * the caller's array.
 */
package com.zalvizo.panosphere.renderer.camera;

public class PerspectiveCamera implements Camera {
    protected float ratio = 1f;
    protected float fovY = 1f;
    protected float zNear = 1f;
    protected float zFar = 2f;
    /**
     * Holds the last computed matrix; callers receive copies of it.
     */
    private float[] perspectiveMatrix = new float[16];
    protected boolean invalidated = true;

    /**
     * Builds a column-major OpenGL perspective matrix with fovy in degrees. fovy * PI / 360 is
     * half the angle in radians, so fovy 90 gives f = 1/tan(45°) = 1.
     */
    protected static void perspectiveM(float[] destMat, int destOffset, float fovy, float aspect, float zNear, float zFar) {
        float f = 1.0f / (float) Math.tan(fovy * (Math.PI / 360.0f));
        // Negative while zNear is less than zFar; with the defaults 1 and 2 it is -1.
        float rangeReciprocal = 1.0f / (zNear - zFar);

        destMat[destOffset + 0] = f / aspect;
        destMat[destOffset + 1] = 0.0f;
        destMat[destOffset + 2] = 0.0f;
        destMat[destOffset + 3] = 0.0f;

        destMat[destOffset + 4] = 0.0f;
        destMat[destOffset + 5] = f;
        destMat[destOffset + 6] = 0.0f;
        destMat[destOffset + 7] = 0.0f;

        destMat[destOffset + 8] = 0.0f;
        destMat[destOffset + 9] = 0.0f;
        // Entries 10 and 14 map eye-space z from -zNear and -zFar to -1 and 1, and entry 11 copies
        // -z into w for the perspective divide.
        destMat[destOffset + 10] = (zFar + zNear) * rangeReciprocal;
        destMat[destOffset + 11] = -1.0f;

        destMat[destOffset + 12] = 0.0f;
        destMat[destOffset + 13] = 0.0f;
        destMat[destOffset + 14] = 2.0f * zFar * zNear * rangeReciprocal;
        destMat[destOffset + 15] = 0.0f;
    }

    public float getFovY() {
        return fovY;
    }

    @Override
    public float[] getMatrix(float[] m) {
        if (invalidated) {
            recomputeMatrix();
            invalidated = false;
        }

        System.arraycopy(perspectiveMatrix, 0, m, 0, perspectiveMatrix.length);
        return m;
    }

    public float getRatio() {
        return ratio;
    }

    public float getzFar() {
        return zFar;
    }

    public float getzNear() {
        return zNear;
    }

    protected void recomputeMatrix() {
        perspectiveM(perspectiveMatrix, 0, fovY, ratio, zNear, zFar);
    }

    public void setFovShortEdge(float fov) {
        setFovY(fov);
    }

    public void setFovY(float fovY) {
        this.fovY = fovY;
        this.invalidated = true;
    }

    protected void setPerspectiveMatrix(float[] perspectiveMatrix) {
        this.perspectiveMatrix = perspectiveMatrix;
        this.invalidated = true;
    }

    @Override
    public void setScreenSize(int width, int height) {
        // Width over height as floats, so 1920 by 1080 gives about 1.78.
        this.ratio = (float) width / height;
        this.invalidated = true;
    }

    public void setzFar(float zFar) {
        this.zFar = zFar;
        this.invalidated = true;
    }

    public void setzNear(float zNear) {
        this.zNear = zNear;
        this.invalidated = true;
    }
}
