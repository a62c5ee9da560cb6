/*
 * Builds and draws a textured patch of a sphere, or a whole sphere, centered on the origin before
 * the caller's transform. build chooses grid sizes from the latitude and longitude spans.
 * buildVertices computes each point on the sphere, sends it through the user transform, and
 * records texture coordinates and the bounding box. buildIndices then joins the grid into
 * triangles in the same vertex order. Geometry is fixed once the constructor returns: draw only
 * reads it, and clear releases the texture so later draws do nothing.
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

public class SphereGeometry extends Object3D implements BoundedGeometry {
    /**
     * Sphere radius, applied to every point in transformVertex.
     */
    private float radius = 1;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;
    private int indexCount;
    private BoundingBox boundingBox;

    protected Texture2D texture;

    /**
     * Angles are in radians; startAngleV and endAngleV bound latitude, startAngleH and endAngleH
     * bound longitude. With no center argument, any translation must come from userTransform; a
     * null matrix, or one shorter than 16 floats, becomes the identity.
     */
    public SphereGeometry(final Texture2D texture,
                        final float startAngleH,
                        final float endAngleH,
                        final float startAngleV,
                        final float endAngleV,
                        final float maxU,
                        final float maxV,
                        final float radius,
                        final float[] userTransform
    )
    {
        this.texture = texture;
        this.radius = radius;

        float[] userTransformVar = userTransform;

        if ( (userTransform== null) || (userTransform.length <16)) {
            userTransformVar = new float[16];
            Matrix.setIdentityM(userTransformVar, 0);
        }

        // The vertical angles feed latitude and the horizontal angles longitude, so the argument
        // order differs from the constructor's.
        build(
                startAngleV,
                endAngleV,
                startAngleH,
                endAngleH,
                0,
                maxU,
                0,
                maxV,
                userTransformVar
        );

    }

    /**
     * Spherical coordinates with z up: latitude 0 and longitude 0 give (radius, 0, 0), longitude
     * π/2 gives (0, radius, 0), and latitude π/2 gives the pole (0, 0, radius).
     */
    private void transformVertex(final float sinV,
                                 final float cosV,
                                 final float sinU,
                                 final float cosU,
                                 final float[] vertex,
                                 final int vertexOffset,
                                 final float[] temp,
                                 final float[] rotationMatrix) {

        float px = cosU * radius * cosV;
        float py = sinU * radius * cosV;
        float pz = radius * sinV;

        // temp is scratch reused for every point; w is set to 1 so the transform's translation
        // applies.
        temp[0] = px;
        temp[1] = py;
        temp[2] = pz;
        temp[3] = 1;

        // make the actual translation/transforms
        Vectors.multiplyMV(vertex, vertexOffset, rotationMatrix, 0, temp, 0);
    }

    /**
     * Vertices are stored longitude-major with latitude inner, so the point at longitude step vi
     * and latitude step ui sits at vi * (latitudeFillPoints + 1) + ui; each cell becomes triangles
     * a-b-c and a-c-d.
     */
    private void buildIndices(final int latitudeFillPoints,
                              final int longitudeFillPoints) {
        // Indices are shorts drawn as GL_UNSIGNED_SHORT, so (latitudeFillPoints + 1) ×
        // (longitudeFillPoints + 1) must not exceed 65536; a full sphere at this density needs
        // roughly 151 × 301, about 45,000 vertices.
        short[] idx = new short[latitudeFillPoints * longitudeFillPoints * 2 * 3]; // 2 x 3 points each

        int offset = 0;
        for (int vi = 0; vi < longitudeFillPoints; vi++) {
            for (int ui = 0; ui < latitudeFillPoints; ui++) {
                final int a = vi * (latitudeFillPoints + 1) + ui;
                final int b = (vi + 1) * (latitudeFillPoints + 1) + ui;
                final int c = (vi + 1) * (latitudeFillPoints + 1) + (ui + 1);
                final int d = vi * (latitudeFillPoints + 1) + (ui + 1);

                idx[offset++] = (short) a;
                idx[offset++] = (short) b;
                idx[offset++] = (short) c;
                idx[offset++] = (short) a;
                idx[offset++] = (short) c;
                idx[offset++] = (short) d;
            }
        }
        indexBuffer = Utils.toShortBuffer(idx);
        indexCount = latitudeFillPoints * longitudeFillPoints * 2 *3; // 2 x 3points each
    }

    private void buildVertices(
            final float latitudeEnd,
            final float latitudeStart,
            final int latitudeFillPoints,
            final float longitudeStart,
            final float longitudeEnd,
            final int longitudeFillPoints,
            final float uStart,
            final float uEnd,
            final float vStart,
            final float vEnd,
            final float[] vMatrix
    )
    {
        final int latitudeRenderPoints = latitudeFillPoints + 1;
        final int longitudeRenderPoints = longitudeFillPoints + 1;
        final int renderedTotalPoints = latitudeRenderPoints * longitudeRenderPoints;

        final int vStride = 4;
        final int uvStride = 2;

        float[] vertices = new float[renderedTotalPoints*vStride];
        float[] uvs = new float[renderedTotalPoints*uvStride];
        final float[] temp = new float[4];
        int vi = 0;

        // Steps are single-precision, and each point is start + index × step rather than a running
        // sum; the fill counts are at least 1, so the divisions are defined.
        float stepLongitude = (longitudeEnd - longitudeStart) / (float)longitudeFillPoints;
        float deltaU = (uEnd - uStart) / (float)longitudeFillPoints;
        float stepLatitude = (latitudeEnd - latitudeStart) / (float)latitudeFillPoints;
        float deltaV = (vEnd - vStart) / (float)latitudeFillPoints;

        for (int xi = 0; xi < longitudeRenderPoints; xi++) {
            final float u = uStart + (float)xi * deltaU;
            final double x = longitudeStart + (float)xi * stepLongitude;

            // Sine and cosine of the longitude are computed once per column and shared by every
            // latitude point in it.
            final float sinU = (float)Math.sin(x);
            final float cosU = (float)Math.cos(x);

            for (int yi = 0; yi < latitudeRenderPoints; yi++) {
                final double y = latitudeStart + (float)yi * stepLatitude;

                transformVertex((float)Math.sin(y), (float)Math.cos(y), sinU, cosU, vertices, vi * vStride, temp, vMatrix);

                uvs[2 * vi+0] = u;
                // v runs from vStart at latitudeStart to vEnd at latitudeEnd, while u follows
                // longitude.
                uvs[2 * vi + 1] = vStart + (float)yi * deltaV;

                vi++;
            }
        }

        // vertices
        boundingBox = Utils.getBoundingBox(vertices, 4);
        vertexBuffer = Utils.toFloatBuffer(vertices);
        texCoordBuffer = Utils.toFloatBuffer(uvs);
    }

    /**
     * latitudeEnd comes first, so the walk goes from the constructor's endAngleV to startAngleV,
     * with v = 0 at endAngleV and v = maxV at startAngleV.
     */
    private void build(final float latitudeEnd,
                       final float latitudeStart,
                       final float longitudeStart,
                       final float longitudeEnd,
                       final float uStart,
                       final float uEnd,
                       final float vStart,
                       final float vEnd,
                       final float[] vMatrix
    )
    {
        // About 150 segments per π radians: latitude from −π/2 to π/2 gives about 150 rows, and a
        // full 2π of longitude about 300 columns.
        double density = 47.7464829275686; // 150 / PI

        int latitudeFillPoints  = computeSegments(latitudeStart - latitudeEnd   , density);
        int longitudeFillPoints = computeSegments(longitudeEnd - longitudeStart  , density);

        buildVertices(
                latitudeEnd,
                latitudeStart,
                latitudeFillPoints,
                longitudeStart,
                longitudeEnd,
                longitudeFillPoints,
                uStart,
                uEnd,
                vStart,
                vEnd,
                vMatrix
        );

        buildIndices(
                latitudeFillPoints,
                longitudeFillPoints
        );
    }

    /**
     * Drops the sign and nudges the product up one ulp before truncating; the floor of one
     * prevents a zero span from dividing by zero later.
     */
    private int computeSegments(final double range,    final double density) {
        return Math.max(1, (int)Math.nextUp(Math.abs(range * density)));
    }

    /**
     * Synchronized with draw so the texture is never released mid-draw; afterwards draw returns at
     * once.
     */
    @Override
    public synchronized void clear() {
        super.clear();
        if (texture != null) {
            texture.cleanup();
            texture = null;
        }
    }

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

        int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);

        int mTexCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        int textureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");

        GLES20.glEnableVertexAttribArray(mTexCoordinateHandle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        texture.bind(program);
        // Set after bind so clamping applies to this texture, keeping seams from sampling the
        // opposite edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glUniform1i(textureUniformHandle, 0); // texture unit 0
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, viewMatrix, 0);
        // A stride of 16 bytes matches the four floats per vertex from buildVertices; texture
        // coordinates are packed, hence stride 0.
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
