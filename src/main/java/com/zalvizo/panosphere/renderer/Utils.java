/*
 * Static helpers for GL error checks, axis-aligned bounds of vertex arrays, and direct
 * native-order buffers built from Java arrays for GL calls.
 */
package com.zalvizo.panosphere.renderer;

import android.opengl.GLES20;
import android.util.Log;

import com.zalvizo.panosphere.renderer.volume.BoundingBox;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class Utils
{
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        // Reads one queued error flag and throws on it, so a failed GL call stops the caller at
        // the named operation.
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("OpenGLUtils", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    public static BoundingBox getBoundingBox(float[] coords, int coordsPerVertex) {
        // Returns null for null input, for fewer than three coordinates per vertex, or for a
        // length that is not a whole number of vertices.
        if (coordsPerVertex < 3 || coords == null || coords.length % coordsPerVertex != 0)
            return null;

        float minx = coords[0];
        float miny = coords[1];
        float minz = coords[2];
        float maxx = minx;
        float maxy = miny;
        float maxz = minz;

        // Only the first three values of each vertex are read: with coordsPerVertex 5, vertex 1
        // starts at index 5 and its x, y, z are indices 5 to 7.
        for (int i = 0, size = coords.length / coordsPerVertex; i < size; i++) {
            int offset = i * coordsPerVertex;

            float x = coords[offset];
            minx = Math.min(minx, x);
            maxx = Math.max(maxx, x);

            float y = coords[offset + 1];
            miny = Math.min(miny, y);
            maxy = Math.max(maxy, y);

            float z = coords[offset + 2];
            minz = Math.min(minz, z);
            maxz = Math.max(maxz, z);
        }

        return new BoundingBox (minx, maxx, miny, maxy, minz, maxz);
    }

    public static void skipGlError(String op) {
        int error;
        // Drains every queued error flag and logs each one, without throwing.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("OpenGLUtils", op + ": glError " + error);
        }
    }

    public static FloatBuffer toFloatBuffer(float[] array) {
        // Direct storage in native byte order, four bytes per float, so the data can be handed to
        // GL calls.
        ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(array);
        ((Buffer) fb).position(0);

        return fb;
    }

    public static ShortBuffer toShortBuffer(short[] array) {
        ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 2);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer sb = bb.asShortBuffer();
        sb.put(array);
        ((Buffer) sb).position(0);

        return sb;
    }
}
