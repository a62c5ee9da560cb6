/*
 * Base GLSurfaceView renderer that clears the color buffer and draws its scene each frame. On a
 * surface resize it passes the new size to the scene's camera, when there is one, and resets the
 * viewport to cover the whole surface.
 */
package com.zalvizo.panosphere.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.zalvizo.panosphere.renderer.camera.Camera;

import javax.microedition.khronos.opengles.GL10;

public abstract class SceneRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = SceneRenderer.class.getSimpleName();

    protected Scene scene = new Scene();

    @Override
    public void onDrawFrame(GL10 gl) {
        /* clear frame */
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        scene.draw();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "onSurfaceChanged");

        Camera camera = scene.getCamera();
        if (camera != null)
            camera.setScreenSize(width, height);

        GLES20.glViewport(0, 0, width, height);
    }
}
