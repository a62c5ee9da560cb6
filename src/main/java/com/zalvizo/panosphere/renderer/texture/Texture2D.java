/*
 * Wraps a GL 2D texture handle: bind makes it current, cleanup deletes it and zeroes the handle,
 * and getProgram gives the default image program of the calling thread's ShadersLoader.
 */
package com.zalvizo.panosphere.renderer.texture;

import android.opengl.GLES20;

import com.zalvizo.panosphere.renderer.Utils;
import com.zalvizo.panosphere.renderer.loaders.ShadersLoader;

public class Texture2D {
    protected int handle = 0;

    public Texture2D(int textureHandle) {
        this.handle = textureHandle;
    }

    public void bind(int programHandle) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        Utils.skipGlError("glBindTexture");
    }

    /**
     * The handle is 0 after this call.
     */
    public void cleanup() {
        GLES20.glDeleteTextures(1, new int[]{handle}, 0);
        handle = 0;
        Utils.skipGlError("glDeleteTextures");
    }

    public int getProgram() {
        return ShadersLoader.getInstance().getDefaultProgram();
    }
}
