/*
 * Creates GL texture handles and uploads bitmaps into them. One path decodes a resource at its own
 * pixel size into a handle the caller supplies, with linear filtering. The other fits a bitmap to
 * power-of-two sizes no larger than a maximum, uploads it with mipmaps and wraps the handle in a
 * Texture2D. Every method issues GLES20 calls, so it must run on a thread with a current GL
 * context.
 */
package com.zalvizo.panosphere.renderer.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.zalvizo.panosphere.renderer.Utils;
import com.zalvizo.panosphere.renderer.texture.Texture2D;

public class TextureLoader {

    /**
     * Rounds size up to the next power of two, capped at max; e.g. 1000 with max 4096: log2 is
     * about 9.97, floor 9 gives 512, which differs, so 1024.
     */
    public static int bestSize(int size, int max) {

        // At or above max the result is max itself, whether or not max is a power of two.
        if (size >= max) {
            size = max;
        } else {
            int power = (int) Math.floor(Math.log(size) / Math.log(2));
            int powerOfTwo = 1 << power;
            if (size != powerOfTwo) {
                powerOfTwo = 1 << (power + 1);
            }
            size = Math.min(max, powerOfTwo);
        }
        return size;
    }

    /**
     * Returns a new texture handle
     */
    public static int generateTextureHandle() {
        int textureHandleIds[] = new int[1]; // create handle container
        Utils.skipGlError("Before generateTextureHandle");
        GLES20.glGenTextures(1, textureHandleIds, 0); // generate ONE handle
        // GL never returns 0 as a texture name, so 0 is treated as failure and the thread id is
        // added to the message.
        if (textureHandleIds[0] == 0) {
            Utils.checkGlError("generateTextureHandle");
            throw new RuntimeException("Unable to generate texture handle: " + Thread.currentThread().getId());
        }
        return textureHandleIds[0];
    }

    /**
     * Loads a texture from a resource and returns the handle.
     */
    public static int loadTexture(Context context, int resourceId, int textureHandleId) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Without this the bitmap would be scaled for screen density rather than keeping the
        // resource's pixel size.
        bitmapOptions.inScaled = false;

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, bitmapOptions);

        // bind the texture to the handle created with generateTextureHandle call
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
        // set filtering: linear sampling
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // load the bitmap into the bound texture
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // Safe to recycle right away because texImage2D has already uploaded the pixels to GL.
        bitmap.recycle(); // recycle the bitmap to allow GC to kick in
        return textureHandleId;
    }

    public static Texture2D loadTexture(Bitmap bitmap, int maxTextureSize) {
        // constrain the texture size to a power-of-2 no larger than the max
        int newWidth = bestSize(bitmap.getWidth(), maxTextureSize);
        int newHeight = bestSize(bitmap.getHeight(), maxTextureSize);

        // Scales only when a side changed, e.g. 3000x1500 with max 2048 becomes 2048x2048, so the
        // aspect ratio is not kept.
        if (newWidth != bitmap.getWidth() || newHeight != bitmap.getHeight()) {
            Log.i("TextureLoader", "Old size: " + bitmap.getWidth() + "*" + bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap,newWidth,newHeight,true);
        }

        int textureHandleId = TextureLoader.generateTextureHandle();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandleId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // GLES 2.0 only builds mipmaps for power-of-two sizes, which is why bestSize is applied
        // first; the mipmap minification filter needs these levels.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        Utils.checkGlError("generateMipmap");
        return new Texture2D(textureHandleId);
    }

    public static void cleanup() {

    }
}
