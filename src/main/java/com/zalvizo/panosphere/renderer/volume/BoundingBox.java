/*
 * Immutable axis-aligned box that holds a minimum and a maximum on each of the three axes. They
 * are set once in the constructor and read back through getters.
 */
package com.zalvizo.panosphere.renderer.volume;

/**
 * Axis-aligned box given by its bounds on each axis.
 */
public class BoundingBox {
    private final float minX;
    private final float maxX;
    private final float minY;
    private final float maxY;
    private final float minZ;
    private final float maxZ;

    /**
     * Arguments come in min, max order for each axis: x, then y, then z. No check is made that
     * each minimum lies below its maximum.
     */
    public BoundingBox(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    public float getMinX() {
        return minX;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    public float getMinZ() {
        return minZ;
    }

    public float getMaxZ() {
        return maxZ;
    }
}
