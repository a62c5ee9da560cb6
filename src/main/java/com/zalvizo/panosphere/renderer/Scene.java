package com.zalvizo.panosphere.renderer;

import com.zalvizo.panosphere.renderer.camera.Camera;

/**
 * What a SceneRenderer draws: an octree rooted at the origin, seen through one camera.
 */
public class Scene extends Octree {
    /**
     * Edge of the root cube. Its corners stay inside the renderers' far plane (30), or the frustum
     * test would cull the whole tree; the spheres of radius 20 still go to the octant their
     * bounds fall in.
     */
    private static final float SIZE = 32f;
    private static final int DEPTH = 3;

    private final float[] viewProjection = new float[16];
    private Camera camera;

    public Scene() {
        super(DEPTH, new float[]{0f, 0f, 0f}, SIZE);
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Draws the tree with the camera's matrix; without a camera nothing is drawn.
     */
    public void draw() {
        // Read once, so a concurrent setCamera(null) cannot slip between the check and the draw.
        Camera current = camera;
        if (current == null) {
            return;
        }
        // The same buffer is passed every frame, so Scene allocates nothing per draw.
        draw(current.getMatrix(viewProjection));
    }
}
