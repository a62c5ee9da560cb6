package com.zalvizo.panosphere.renderer.model3d;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.zalvizo.panosphere.renderer.SceneRenderer;
import com.zalvizo.panosphere.renderer.TouchOrientationListener;
import com.zalvizo.panosphere.renderer.camera.OrientationCamera;
import com.zalvizo.panosphere.renderer.image2d.camera.ConstrainedOrientationCamera;
import com.zalvizo.panosphere.renderer.loaders.ObjModel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ModelRenderer extends SceneRenderer implements GLSurfaceView.Renderer, TouchOrientationListener {
    private static final String logTag = ModelRenderer.class.getSimpleName();
    private float fovDegrees = 60.0f;
    protected ConstrainedOrientationCamera camera;
    private int maxTextureSize;

    public ModelRenderer() {
        camera = new ConstrainedOrientationCamera();
        camera.setNeedAdjustOrientation(false);
        // Near and far planes 10 and 30 bound the visible depth; model geometry outside that range
        // is clipped.
        camera.setzNear(10);
        camera.setzFar(30);
        camera.setFovShortEdge(fovDegrees);

        scene.setCamera(camera);
    }

    private synchronized void loadModel() {
        ObjModel model = new ObjModel("/mesh/mesh.obj");
        scene.clear();
        scene.add(model);
    }

    public OrientationCamera getCamera() {
        return camera;
    }

    @Override
    public float[] getMatrix(float[] outMatrix) {
        return camera.getMatrix(outMatrix);
    }

    /**
     * @see com.zalvizo.panosphere.renderer.TouchOrientationListener#handleZoomChange(float)
     */
    @Override
    public void handleZoomChange(float scaleFactor) {
        float newFov = Math.min(fovDegrees * scaleFactor, 80);
        newFov = Math.max(newFov, 30);
        fovDegrees = newFov;
        camera.setFovShortEdge(fovDegrees);
    }

    @Override
    public void onSurfaceChanged(GL10 g, int w, int h) {
        super.onSurfaceChanged(g, w, h);
        // Reapplies the field of view after the base class handles the new viewport size.
        camera.setFovShortEdge(fovDegrees);
    }

    /**
     * Called when the surface is created or recreated. Called when the application starts and can be called again at
     * other times, for example if the OpenGL context is lost. Put OpenGL resource initialization code here - for example
     * initializing the viewing position or loading textures.
     *
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10,
     *      javax.microedition.khronos.egl.EGLConfig)
     */
    @Override
    public void onSurfaceCreated(GL10 g, EGLConfig config) {
        Log.i(logTag, "onSurfaceCreated");

        int[] maxSize = new int[1];
        // Stored on surface creation because the limit is a property of the GL implementation.
        g.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];
        Log.i("glInfo", "Max texture size = " + maxTextureSize);

        g.glClearColorx(0, 0, 0, 255);
        // Runs on the GL thread each time the surface is created; loadModel replaces the model.
        loadModel();
    }

    @Override
    public void setOrientation(float[] rotations) {
        camera.setOrientation(rotations);
    }

}
