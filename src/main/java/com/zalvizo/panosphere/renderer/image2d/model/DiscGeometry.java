/*
 * Builds and draws a textured flat disc or annular sector. A grid of vertices is laid out in polar
 * form around a center point, passed through a 4x4 coordinate-space matrix, and drawn as indexed
 * triangles with a 2D texture. The constructor fills in defaults. Then build picks segment counts
 * from the angle spans, buildVertices fills the vertex, texture-coordinate and bounding-box state,
 * and buildIndices stitches the grid using the same vertex order. All geometry is fixed at
 * construction: draw only reads it, and clear drops the texture so later draws do nothing.
 */
package com.zalvizo.panosphere.renderer.image2d.model;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zalvizo.panosphere.matrix.Vectors;
import com.zalvizo.panosphere.renderer.Object3D;
import com.zalvizo.panosphere.renderer.Utils;
import com.zalvizo.panosphere.renderer.loaders.ShadersLoader;
import com.zalvizo.panosphere.renderer.texture.Texture2D;
import com.zalvizo.panosphere.renderer.volume.BoundedGeometry;
import com.zalvizo.panosphere.renderer.volume.BoundingBox;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DiscGeometry extends Object3D implements BoundedGeometry {
    /**
     * Outer radius of the disc; transformVertex scales every vertex's distance from the center by
     * it.
     */
    private float radius = 1;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;
    /**
     * Number of indices handed to glDrawElements, six per grid cell.
     */
    private int indexCount;
    /**
     * Box around the vertices after the coordinate-space matrix, so it lies in that space rather
     * than around the raw center.
     */
    private BoundingBox boundingBox;

    protected Texture2D texture;

    /**
     * Angles are in radians because they go straight into Math.sin and Math.cos; maxU and maxV are
     * the texture coordinates reached at the far end of each axis, both starting from zero.
     */
    public DiscGeometry(final Texture2D texture,
                        final float startAngleH,
                        final float endAngleH,
                        final float startAngleV,
                        final float endAngleV,
                        final float maxU,
                        final float maxV,
                        final float radius,
                        final float[] center,
                        final float[] coordinateSpaceMatrix
    )
    {
        this.texture = texture;
        this.radius = radius;

        // A null matrix, or one shorter than 16 floats, is replaced by the identity, leaving
        // vertices where the polar layout puts them.
        float[] coordinateSpaceMatrixVar = coordinateSpaceMatrix;

        if ( (coordinateSpaceMatrix== null) || (coordinateSpaceMatrix.length <16)) {
            coordinateSpaceMatrixVar = new float[16];
            Matrix.setIdentityM(coordinateSpaceMatrixVar, 0);
        }

        // A missing or too-short center falls back to the origin; otherwise the caller's array is
        // used directly, not copied.
        float[] centerVar = ((center == null) || (center.length < 3)) ? new float[]{0,0,0} : center;

        // The vertical angles feed the radial axis and the horizontal angles the angular axis, so
        // the argument order here differs from the constructor's own order.
        build(
                startAngleV,
                endAngleV,
                startAngleH,
                endAngleH,
                0,
                maxU,
                0,
                maxV,
                centerVar,
                coordinateSpaceMatrixVar
        );

    }

    private void transformVertex(float radialSin, float sinAngle, float cosAngle, float[] center, float[] vertex, int vertexOffset, float[] temp, float[] rotationMatrix) {
        // Maps the sine of the radial angle from [-1, 1] onto a distance from 0 to radius: a
        // radial angle of -π/2 lands on the center, 0 gives radius/2 and π/2 gives the full
        // radius.
        float r = radius * 0.5f * (1+radialSin);

        float px = center[0] + (r * cosAngle);
        // Y is subtracted, so with +y pointing up an increasing angle turns clockwise from +x.
        float py = center[1] - (r * sinAngle);
        float pz = center[2];

        // temp is caller-owned scratch reused for every vertex, so no array is allocated per
        // point; w is set to 1 so the matrix's translation applies.
        temp[0] = px;
        temp[1] = py;
        temp[2] = pz;
        temp[3] = 1;

        // make the actual translation/transforms
        Vectors.multiplyMV(vertex, vertexOffset, rotationMatrix, 0, temp, 0);
    }

    /**
     * Each grid cell becomes two triangles sharing the a-c diagonal. Vertices are stored
     * angle-major, so the point at angle step vi and radial step ui sits at vi * (rowFillPoints +
     * 1) + ui, which means rowFillPoints must be the radial count. With 2 radial segments, cell
     * (0,0) gives a=0, b=3, c=4, d=1.
     */
    private void buildIndices(final int rowFillPoints, final int columnFillPoints) {
        final int rowRenderPoints = rowFillPoints +1;
        final int totalFilledPoints = rowFillPoints * columnFillPoints;

        // Indices are cast to short and drawn as GL_UNSIGNED_SHORT, so the grid may hold at most
        // 65536 vertices.
        short[] idx = new short[totalFilledPoints * 2 * 3]; // 2 x 3 points each

        int offset = 0;
        for (int vi = 0; vi < columnFillPoints; vi++) {
            for (int ui = 0; ui < rowFillPoints; ui++) {
                final int a = vi * rowRenderPoints + ui;
                final int b = (vi + 1) * rowRenderPoints + ui;
                final int c = (vi + 1) * rowRenderPoints + (ui + 1);
                final int d = vi * rowRenderPoints + (ui + 1);

                idx[offset++] = (short) a;
                idx[offset++] = (short) b;
                idx[offset++] = (short) c;
                idx[offset++] = (short) a;
                idx[offset++] = (short) c;
                idx[offset++] = (short) d;
            }
        }
        indexBuffer = Utils.toShortBuffer(idx);
        indexCount = totalFilledPoints * 2 *3; // 2 x 3points each
    }

    /**
     * Fills vertices angle by angle, and within each angle from radialStart to radialEnd. Fill
     * counts must be at least 1 or the deltas divide by zero; computeSegments ensures this. Four
     * floats per vertex (x, y, z, w) match the 16-byte stride used in draw.
     */
    private void buildVertices(
            final float radialEnd,
            final float radialStart,
            final int radialFillPoints,
            final float angleStart,
            final float angleEnd,
            final int angleFillPoints,
            final float uStart,
            final float uEnd,
            final float vStart,
            final float vEnd,
            final float[] center,
            final float[] vMatrix
    )
    {
        final int radialRenderPoints = radialFillPoints +1;
        final int angleRenderPoints = angleFillPoints +1;
        final int renderedTotalPoints = radialRenderPoints * angleRenderPoints;

        final int vStride = 4;
        final int uvStride = 2;

        float[] vertices = new float[renderedTotalPoints*vStride];
        float[] uvs = new float[renderedTotalPoints*uvStride];
        final float[] temp = new float[4];
        int vi = 0;

        // Steps use double precision, and each point is start + index * step rather than a running
        // sum, so the last point lands on the end value without drift.
        double deltaAngle = (double) (angleEnd - angleStart) / angleFillPoints;
        double deltaU = (double) (uEnd - uStart) / angleFillPoints;
        double deltaRadial = (double) (radialEnd - radialStart) / radialFillPoints;
        double deltaV = (double) (vEnd - vStart) / radialFillPoints;

        for (int ai = 0; ai < angleRenderPoints; ai++) {
            final double angle = angleStart + ai * deltaAngle;
            final float u = (float) (uStart + ai * deltaU);

            // Sine and cosine depend only on the angle, so they are computed once per angle and
            // shared by every radial point at that angle.
            final float sinAngle = (float)Math.sin(angle);
            final float cosAngle = (float)Math.cos(angle);

            for (int ri = 0; ri < radialRenderPoints; ri++) {
                final double radial = radialStart + ri * deltaRadial;

                transformVertex((float)Math.sin(radial), sinAngle, cosAngle, center, vertices, vi * vStride, temp, vMatrix);

                uvs[2 * vi]      = u;
                // v follows the radial axis, running from vStart at radialStart to vEnd at
                // radialEnd, while u follows the angle.
                uvs[2 * vi + 1]  = (float) (vStart + ri * deltaV);

                vi++;
            }
        }

        // vertices
        boundingBox = Utils.getBoundingBox(vertices, 4);
        vertexBuffer = Utils.toFloatBuffer(vertices);
        texCoordBuffer = Utils.toFloatBuffer(uvs);
    }

    /**
     * radialEnd comes first, so the constructor's startAngleV is reached last: v = 0 lands at
     * endAngleV and v = maxV at startAngleV.
     */
    private void build(final float radialEnd,
                       final float radialStart,
                       final float angleStart,
                       final float angleEnd,
                       final float uStart,
                       final float uEnd,
                       final float vStart,
                       final float vEnd,
                       final float[] center,
                       final float[] vMatrix
    )
    {
        double density = 57.29577951308232; // 180 / PI: one segment per degree

        // computeSegments drops the sign, so the order of subtraction does not matter; a quarter
        // turn of π/2 radians gives about 90 segments, and a zero span still gives one.
        int radialFill  = computeSegments(radialStart - radialEnd   , density);
        int angleFill   = computeSegments(angleEnd - angleStart   , density);

        buildVertices(
                radialEnd,
                radialStart,
                radialFill,
                angleStart,
                angleEnd,
                angleFill,
                uStart,
                uEnd,
                vStart,
                vEnd,
                center,
                vMatrix
        );

        buildIndices(
                radialFill,
                angleFill
        );
    }

    /**
     * Nudges the absolute estimate up by one ulp and then truncates, so a product one ulp below a
     * whole number still counts that number; the floor of one keeps every later division by the
     * count valid.
     */
    private int computeSegments(final double range,    final double density) {
        return Math.max(1, (int)Math.nextUp(Math.abs(range * density)));
    }

    /**
     * clear is synchronized with draw, so the texture is never released mid-draw; once texture is
     * null, draw returns without touching GL.
     */
    @Override
    public synchronized void clear() {
        super.clear();
        if (texture != null) {
            texture.cleanup();
            texture = null;
        }
    }

    /**
     * Must run on the thread that owns the GL context. viewMatrix is uploaded as uMVPMatrix
     * unchanged, so the caller passes the full model-view-projection matrix.
     */
    @Override
    public synchronized void draw(float[] viewMatrix)
    {
        if ( texture ==null) {
            return;
        }

        Utils.skipGlError("pre-draw");

        int program = texture.getProgram();

        final int defaultProgram = ShadersLoader.getInstance().getDefaultProgram();

        GLES20.glUseProgram(defaultProgram);
        GLES20.glUseProgram(program);

        // Locations are looked up by name on every draw, so these names must match the program the
        // texture supplies.
        int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);

        int mTexCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        int textureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");

        GLES20.glEnableVertexAttribArray(mTexCoordinateHandle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Wrap modes are set after bind so they apply to this texture; clamping stops edge texels
        // from wrapping around when coordinates reach maxU or maxV.
        texture.bind(program);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glUniform1i(textureUniformHandle, 0); // texture unit 0
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, viewMatrix, 0);
        // A stride of 16 bytes matches the four floats per vertex written in buildVertices;
        // texture coordinates are tightly packed, hence stride 0.
        GLES20.glVertexAttribPointer(positionHandle, 4, GLES20.GL_FLOAT, false, 4 * 4, vertexBuffer);
        GLES20.glVertexAttribPointer(mTexCoordinateHandle, 2, GLES20.GL_FLOAT, false,0, texCoordBuffer);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES,indexCount,GLES20.GL_UNSIGNED_SHORT,indexBuffer);

        // Disabling the arrays stops later objects from reading these buffers through the same
        // attribute slots.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordinateHandle);

        Utils.skipGlError("draw");
    }

    @Override
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
