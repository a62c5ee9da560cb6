package com.zalvizo.panosphere.events;

/**
 * Carries the field of view on the short edge.
 */
public class ZoomEvent {
    private float fovShortEdge;

    public ZoomEvent(float fovShortEdge) {
        this.fovShortEdge = fovShortEdge;
    }

    public float getFovShortEdge() {
        return fovShortEdge;
    }
}
