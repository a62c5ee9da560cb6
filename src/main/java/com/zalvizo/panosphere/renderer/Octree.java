/*
 * Sorts bounded geometry into a cube split recursively into eight octants, and skips drawing cubes
 * that lie outside the view. An add descends while the object's box lies wholly on one side of the
 * center on every axis, and objects that straddle a center stay in that node's own list. A draw
 * tests the cube's corners against the clip volume, then draws the node's own objects, then each
 * octant in index order.
 */
package com.zalvizo.panosphere.renderer;

import android.opengl.Matrix;
import android.util.Log;

import com.zalvizo.panosphere.renderer.volume.BoundedGeometry;
import com.zalvizo.panosphere.renderer.volume.BoundingBox;

public class Octree extends Object3D {
    /**
     * Levels still allowed below this node; at 0 everything added stays in this node's own list.
     */
    private final int depth;
    private final float size;
    private final float[] center;

    /**
     * The slot index packs the side of the center on each axis as bits: 4 for +x, 2 for +y and 1
     * for +z. Empty slots stay null until first needed.
     */
    private final Object3D[] octants = new Object3D[8];

    // Used to test if the octree is completely inside the frustrum.
    private boolean[] planeInside = new boolean[6];

    // Constants used to interact with the above array
    private static final int NEAR = 0;
    private static final int FAR = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;
    private static final int BOTTOM = 4;
    private static final int TOP = 5;

    /**
     * Eight cube corners as homogeneous x,y,z,1 quadruples, fixed at construction;
     * transformedCorners is scratch space rewritten on each frustum test.
     */
    private float[] corners;
    private float[] transformedCorners;

    public Octree(int depth, float[] center, float size) {
        this.depth = depth;
        this.center = center;
        this.size = size;
        this.corners = computeCorners();
        this.transformedCorners = new float[corners.length];
    }

    private float[] computeCorners() {
        // Corner order follows the octant bit layout: with center (0,0,0) and size 2 the first
        // corner is (-1,-1,-1) and the last is (1,1,1).
        float[] corners = new float[8 * 4];
        float[] d = new float[]{-1.0f, 1.0f};
        int cornerIndex = 0;

        for (int i = 0; i < 2; i++) {
            float x = center[0] + d[i] * size / 2;
            for (int j = 0; j < 2; j++) {
                float y = center[1] + d[j] * size / 2;
                for (int k = 0; k < 2; k++) {
                    float z = center[2] + d[k] * size / 2;
                    corners[cornerIndex++] = x;
                    corners[cornerIndex++] = y;
                    corners[cornerIndex++] = z;
                    corners[cornerIndex++] = 1.0f;
                }
            }
        }

        return corners;
    }

    private int getOctant(BoundedGeometry bg) {
        BoundingBox bb = bg.getBoundingBox();
        if (bb == null)
            return -1;

        // A box whose max equals the center counts as the negative side; one crossing the center
        // on any axis returns -1 and is kept by this node.
        int x = 0, y = 0, z = 0;

        if (bb.getMaxX() <= center[0])
            x = -1;
        else if (bb.getMinX() >= center[0])
            x = 1;
        else
            return -1;

        if (bb.getMaxY() <= center[1])
            y = -1;
        else if (bb.getMinY() >= center[1])
            y = 1;
        else
            return -1;

        if (bb.getMaxZ() <= center[2])
            z = -1;
        else if (bb.getMinZ() >= center[2])
            z = 1;
        else
            return -1;

        return toOctantIndex(x, y, z);
    }

    private Object3D getOrCreateChild(int octant) {
        if (octants[octant] != null)
            return octants[octant];

        Object3D child;
        // Children are half the size and one level shallower, so subdivision ends after depth
        // levels.
        if (depth > 0) {
            child = new Octree(depth - 1, computeChildCenter(octant), size / 2);
        } else {
            child = new Object3D();
        }

        octants[octant] = child;
        return child;
    }

    private float[] computeChildCenter(int octant) {
        // Example: center (0,0,0), size 4 and octant 5 (binary 101) give the child center
        // (1,-1,1).
        float quarter = size / 4;
        float[] child_center = new float[3];
        child_center[0] = center[0] + ((octant & 4) != 0 ? 1 : -1) * quarter;
        child_center[1] = center[1] + ((octant & 2) != 0 ? 1 : -1) * quarter;
        child_center[2] = center[2] + ((octant & 1) != 0 ? 1 : -1) * quarter;

        return child_center;
    }

    private int toOctantIndex(int x, int y, int z) {
        // Negative sides contribute 0, so x=1, y=-1, z=1 gives 4 + 0 + 1 = 5.
        return 4 * Math.max(0, x) + 2 * Math.max(0, y) + Math.max(0, z);
    }

    private boolean isInFrustum(float[] clipMatrix) {
        transformPoints(transformedCorners, 0, corners, 0, clipMatrix);

        int num_points = transformedCorners.length / 4;

        for (int i = 0, size = planeInside.length; i < size; i++)
            planeInside[i] = false;

        for (int offset = 0, i = 0; i < num_points; i++, offset += 4) {
            float x, y, z;
            x = transformedCorners[offset];
            y = transformedCorners[offset + 1];
            z = transformedCorners[offset + 2];

            // A flag is set once any corner lies on the inner side of that plane in normalized
            // device coordinates, where the visible range is -1 to 1 on each axis.
            if (z >= -1)
                planeInside[NEAR] = true;
            if (z <= 1)
                planeInside[FAR] = true;
            if (x >= -1)
                planeInside[LEFT] = true;
            if (x <= 1)
                planeInside[RIGHT] = true;
            if (y >= -1)
                planeInside[BOTTOM] = true;
            if (y <= 1)
                planeInside[TOP] = true;
        }

        boolean isInFrustum = true;
        // Inside only if some corner lies on the inner side of every plane
        for (int i = 0, size = planeInside.length; i < size; i++)
            isInFrustum &= planeInside[i];

        if (depth == 0)
            planeInside[NEAR] = false;

        return isInFrustum;
    }

    private void transformPoints(float[] dest, int destOffset, float[] points, int pointsOffset, float[] mat) {
        int num_points = (points.length - pointsOffset) / 4;
        for (int i = 0; i < num_points; i++, pointsOffset += 4, destOffset += 4) {
            // transform into clip coordinates
            Matrix.multiplyMV(dest, destOffset, mat, 0, points, pointsOffset);

            // convert to a normalized device coordinate
            float w_inv = 1f / dest[destOffset + 3];
            dest[destOffset + 0] *= w_inv;
            dest[destOffset + 1] *= w_inv;
            dest[destOffset + 2] *= w_inv;
            // Resetting w to 1 keeps each result a valid homogeneous point after the divide.
            dest[destOffset + 3] = 1;
        }
    }

    @Override
    public void add(Object3D obj) {
        if (obj == null)
            return;

        // Only bounded geometry can be placed by its box, so other objects and anything at depth 0
        // fall through to this node's own list.
        if (depth > 0 && obj instanceof BoundedGeometry) {
            int octant = getOctant((BoundedGeometry) obj);
            if (octant >= 0 && octant < octants.length) {
                // Locked on octants so two adds cannot both create a child for the same slot.
                synchronized (octants) {
                    Object3D child = getOrCreateChild(octant);
                    child.add(obj);
                }
                return;
            }
        }

        super.add(obj);
    }

    @Override
    public void clear() {
        // Clearing recurses through each octant before its slot is emptied, so the children lists
        // of the whole subtree are emptied too.
        super.clear();

        synchronized (octants) {
            for (int i = 0, size = octants.length; i < size; i++) {
                if (octants[i] != null) {
                    octants[i].clear();
                    octants[i] = null;
                }
            }
        }
    }

    @Override
    protected void draw(float[] viewProjection) {
        // Culling a node skips its own objects and its whole subtree in one test.
        if (!isInFrustum(viewProjection)) {
            Log.i("Octree", "Skipped octree");
            return;
        }

        Log.i("Octree", "Drawing octree");
        super.draw(viewProjection);

        synchronized (octants) {
            for (int i = 0, size = octants.length; i < size; i++) {
                Object3D child = octants[i];
                if (child != null)
                    child.draw(viewProjection);
            }
        }
    }
}
