/*
 * Builds one textured quad of a cube-map face and draws it with OpenGL ES 2. The constructor lays
 * the quad on the plane y = distance, taking its x and z extent from fractions of the face. It
 * turns the quad onto the requested face with a fixed rotation, applies the caller's
 * coordinate-space matrix, and stores the resulting buffers and bounding box. draw only reads that
 * state, and clear releases the texture so later draws return at once.
 */
package com.zalvizo.panosphere.renderer.image2d.model;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zalvizo.panosphere.renderer.Object3D;
import com.zalvizo.panosphere.renderer.Utils;
import com.zalvizo.panosphere.renderer.texture.Texture2D;
import com.zalvizo.panosphere.renderer.volume.BoundedGeometry;
import com.zalvizo.panosphere.renderer.volume.BoundingBox;
import com.zalvizo.panosphere.sources.metadata.CubicPanoramaArea;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/** Renders a single face of a cube map
 */
public class FaceGeometry extends Object3D implements BoundedGeometry {
    private BoundingBox boundingBox;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;
    private int indexCount;

    protected Texture2D texture;

    /**
     * startX, endX, startZ and endZ are fractions of the face from 0 to 1; distance is both the
     * plane offset and the half-width of a full face. A null matrix, or one shorter than 16
     * floats, becomes the identity.
     */
    public FaceGeometry(final CubicPanoramaArea.Face face,
                        final Texture2D texture,
                        final float startX,
                        final float endX,
                        final float startZ,
                        final float endZ,
                        final float maxU,
                        final float maxV,
                        final float distance,
                        final float[] coordinateSpaceMatrix
                        )
    {
        final float[]userTransformVar;
        if ( (coordinateSpaceMatrix== null) || (coordinateSpaceMatrix.length <16)) {
            userTransformVar = new float[16];
            Matrix.setIdentityM(userTransformVar, 0);
        } else {
            userTransformVar = coordinateSpaceMatrix;
        }

        float[] rotationMatrixTmp = new float[16];
        // Front stays unrotated on +y; Left, Right and Back turn about the z axis and Top and
        // Bottom about the x axis.
        switch (face){
            case Front:
                Matrix.setIdentityM(rotationMatrixTmp, 0);
                break;
            case Left:
                Matrix.setRotateM(rotationMatrixTmp, 0, 90, 0, 0, 1);
                break;
            case Right:
                Matrix.setRotateM(rotationMatrixTmp, 0, -90, 0, 0, 1);
                break;
            case Top:
                Matrix.setRotateM(rotationMatrixTmp, 0, 90, 1, 0, 0);
                break;
            case Bottom:
                Matrix.setRotateM(rotationMatrixTmp, 0, -90, 1, 0, 0);
                break;
            case Back:
                Matrix.setRotateM(rotationMatrixTmp, 0, 180, 0, 0, 1);
                break;
        }

        float[] mTempMatrix = new float[16];
        // The product is user × rotation, so each vertex is rotated onto its face first and then
        // moved by the caller's matrix.
        Matrix.multiplyMM(mTempMatrix, 0, userTransformVar, 0, rotationMatrixTmp, 0);

        this.texture = texture;

        float x0 = toClipCoordinate(startX,distance);
        float x1 = toClipCoordinate(endX,distance);

        float z0 = toClipCoordinate(startZ,distance);
        float z1 = toClipCoordinate(endZ,distance);

        float y = distance;

        // Corners run (x0,z1), (x0,z0), (x1,z0), (x1,z1); texture coordinate (0,0) sits at the
        // x0,z1 corner, so v grows as z goes from endZ toward startZ.
        float[] vertices = new float[]{
                x0, y, z1, 1,
                x0, y, z0, 1,
                x1, y, z0, 1,
                x1, y, z1, 1
        };
        float[] mTex = new float[]{
                0,    0,
                0,    maxV,
                maxU, maxV,
                maxU, 0
        };

        // Two triangles, 0-1-2 and 0-2-3, cover the four corners.
        indexCount = 6;

        // Room for four corners of four floats each, transformed before the bounding box is taken,
        // so the box is in the final space.
        float[] nv = new float[16];
        transformVertices(nv, 0, vertices, 0, mTempMatrix);
        boundingBox = Utils.getBoundingBox(nv,4);
        vertexBuffer = Utils.toFloatBuffer(nv);
        texCoordBuffer = Utils.toFloatBuffer(mTex);

        indexBuffer =  Utils.toShortBuffer(new short [] {
                0, 1, 2, 0, 2, 3
        });
    }

    /**
     * Maps a 0..1 fraction to -scale..scale; fraction 0.25 with distance 2 gives 2 × (0.5 − 1) =
     * −1.
     */
    private static float toClipCoordinate(final float fractionCoord , final float scale) {
        return scale*(fractionCoord * 2.0f-1.0f);
    }

    /**
     * Multiplies each 4-float vertex from posOffset onward by transform and writes it to nv, which
     * needs room for as many vertices starting at nvOffset.
     */
    private void transformVertices(final float[] nv,
                                   int nvOffset,
                                   final float[] vertices,
                                   int posOffset,
                                   final float[] transform )
    {
        int vCount = (vertices.length - posOffset) / 4;

        for (int i = 0; i < vCount; i++) {
            Matrix.multiplyMV(nv, nvOffset, transform, 0, vertices, posOffset);
            posOffset += 4;
            nvOffset += 4;
        }
    }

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

        GLES20.glUseProgram(program);
        int mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);

        int mTexCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        int textureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");

        GLES20.glEnableVertexAttribArray(mTexCoordinateHandle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        texture.bind(program);
        // Set after bind so the clamp applies to this texture, keeping edges from wrapping at maxU
        // or maxV.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glUniform1i(textureUniformHandle, 0); // texture unit 0
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, viewMatrix, 0);
        // A stride of 16 bytes matches the four floats per corner; texture coordinates are packed,
        // hence stride 0.
        GLES20.glVertexAttribPointer(positionHandle, 4, GLES20.GL_FLOAT, false, 4 * 4, vertexBuffer);
        GLES20.glVertexAttribPointer(mTexCoordinateHandle, 2, GLES20.GL_FLOAT, false,0, texCoordBuffer);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordinateHandle);

        Utils.checkGlError("draw");
    }

    @Override
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
