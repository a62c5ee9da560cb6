package com.zalvizo.panosphere.renderer.volume;

/**
 * Implemented by objects providing their boundaries
 */
public interface BoundedGeometry {
    /**
     * Returns the box that bounds this object's geometry.
     */
    BoundingBox getBoundingBox();
}
