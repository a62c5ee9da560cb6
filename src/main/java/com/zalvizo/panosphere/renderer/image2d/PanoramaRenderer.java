package com.zalvizo.panosphere.renderer.image2d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvizo.panosphere.R;
import com.zalvizo.panosphere.events.ErrorMessageEvent;
import com.zalvizo.panosphere.renderer.Object3D;
import com.zalvizo.panosphere.renderer.SceneRenderer;
import com.zalvizo.panosphere.renderer.TouchOrientationListener;
import com.zalvizo.panosphere.renderer.image2d.camera.ConstrainedOrientationCamera;
import com.zalvizo.panosphere.renderer.image2d.model.FaceGeometry;
import com.zalvizo.panosphere.renderer.image2d.model.SphereGeometry;
import com.zalvizo.panosphere.renderer.texture.Texture2D;
import com.zalvizo.panosphere.sources.content.LazyPartialTexture;
import com.zalvizo.panosphere.sources.content.PartialTexture;
import com.zalvizo.panosphere.sources.metadata.CubicPanoramaArea;
import com.zalvizo.panosphere.sources.metadata.PanoramaArea;
import com.zalvizo.panosphere.sources.metadata.SourceMetadata;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;

/**
 * Renderer for panoramas.
 */
public class PanoramaRenderer extends SceneRenderer implements GLSurfaceView.Renderer, TouchOrientationListener {
    /**
     * Far plane Z value.
     */
    protected static final float FAR_Z = 30f;
    /**
     * Near plane Z value.
     */
    protected static final float NEAR_Z = 1f;

    /**
     * The camera used to navigate the scene.
     */
    protected ConstrainedOrientationCamera camera;
    /**
     * Target Field of view.
     */
    protected float targetFov = 60f;

    private Context context;
    private Runnable onCreateRunnable;
    private volatile SourceMetadata metadata = null;
    /**
     * Bounded at 256 entries; offer() in addPartialTexture drops a tile silently when the queue is
     * full rather than blocking the caller.
     */
    private final BlockingQueue<LazyPartialTexture> textureQueue = new ArrayBlockingQueue<>(256);
    /**
     * Set from any thread by cleanup() and consumed only in onDrawFrame, so scene.clear() always
     * runs on the GL thread before any queued tile is added.
     */
    private volatile boolean cleanupRequested = false;

    /**
     * Creates a new panorama renderer for the given context
     * @param context the application context
     */
    public PanoramaRenderer(Context context) {
        this(context, new ConstrainedOrientationCamera());
    }

    /**
     * Creates a new panorama renderer for the given context with the given camera.
     * @param context the application context
     * @param camera the camera used to navigate the scene
     */
    public PanoramaRenderer(Context context, ConstrainedOrientationCamera camera) {
        this.context = context;

        // Near and far planes are set before the field of view so the projection derived from the
        // FOV uses these bounds.
        camera.setzNear(NEAR_Z);
        camera.setzFar(FAR_Z);

        camera.setFovShortEdge(targetFov);
        this.camera = camera;
        scene.setCamera(camera);
    }

    /**
     * Adds the given texture tile to the scene.
     */
    private void addTextureToScene(PartialTexture partialTexture) {
        // A missing texture is logged and skipped so one bad tile does not abort the frame.
        if(partialTexture == null || partialTexture.getTexture() == null) {
            Log.e("PanoramaRenderer", "partialTexture or its texture are null");
            return;
        }

        try {
            // Pose stays null when no metadata is set; the geometry builders then receive a null
            // model matrix.
            double[] pose = null;
            if(this.metadata != null) {
                pose = this.metadata.getPose();
            }

            PanoramaArea area = partialTexture.getArea();
            Object3D object3d = null;
            if(area instanceof CubicPanoramaArea) {
                object3d = faceFromTexture((CubicPanoramaArea)area, partialTexture.getTexture(), pose);
                // Cube faces always set the vertical angle to PI, while sphere tiles use the
                // angular height of their own area.
                camera.setVerticalAngle((float) Math.PI);
            }
            else {
                PanoramaArea.PartialSphere partialSphere = area.toRadians();
                object3d = sphereFromTexture(partialSphere, partialTexture.getTexture(), pose);
                camera.setVerticalAngle((float) getViewAngleV(partialSphere));
            }

            scene.add(object3d);
        }
        catch (Exception e) {
            // On failure the tile's texture is released so a tile that could not be added does not
            // keep its memory, and the user is told the image is too big.
            partialTexture.getTexture().cleanup();
            System.gc();
            Log.e("PanoramaRenderer", "Unexpected exception while adding texture to scene", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            EventBus.getDefault().post(new ErrorMessageEvent(context.getString(R.string.error_image_too_big)));
        }
    }

    /**
     * Called when a new texture tile is available for rendering.
     *
     * @param partialTexture the partial texture available
     */
    public void addPartialTexture(LazyPartialTexture partialTexture) {
        // Called from loader threads; the tile is only polled and turned into geometry later on
        // the GL thread.
        textureQueue.offer(partialTexture);
    }

    /**
     * Builds the texture model matrix for a given pose.
     * @param pose the pose as an array of 3 angles.
     * @return the computed texture model matrix as 4x4 matrix.
     */
    protected float[] buildTextureTransformFromPose(@NonNull double[] pose) {
        // Rotations apply in the order Z by -pose[0], X by pose[2], then Y by -pose[1]; changing
        // the order or the signs changes the resulting orientation. The angles are passed to
        // Matrix, which takes degrees.
        float[] modelMatrix = new float[16];
        // start from identity rotation
        Matrix.setRotateM(modelMatrix, 0, (float)-pose[0], 0f, 0f, 1f);
        Matrix.rotateM(modelMatrix, 0, (float)pose[2], 1, 0, 0);
        Matrix.rotateM(modelMatrix, 0, (float)-pose[1], 0, 1, 0);
        return modelMatrix;
    }

    /**
     * Cleans all existing object.
     * This method needs to be called when new object will be added to the scene.
     */
    public void cleanup() {
        // Only raises a flag; the scene is actually cleared at the start of the next onDrawFrame.
        cleanupRequested = true;
    }

    /**
     * Creates a new object representing a cube face.
     *
     * @param partialFace the partial face to be rendered
     * @param texture the texture to be mapped on the object
     * @param pose the Head pose associated with the texture
     * @return the newly created object
     */
    protected Object3D faceFromTexture(@NonNull CubicPanoramaArea partialFace, @NonNull Texture2D texture, double[] pose) {
        float[] modelMatrix = null;
        if(pose != null) {
            modelMatrix = buildTextureTransformFromPose(pose);
        }
        CubicPanoramaArea.PartialFace face = partialFace.toPartialFace();
        // The tile's start and end X/Y on the face are passed as floats with a distance of 10,
        // half the 20 used for sphere tiles.
        return new FaceGeometry(partialFace.getFace(), texture, (float)face.getStartX(), (float)face.getEndX(), (float)face.getStartY(), (float)face.getEndY(),
                1f, 1f, 10f, modelMatrix);
    }

    /**
     * Returns the camera used for this renderer
     * @return the camera
     */
    public ConstrainedOrientationCamera getCamera() {
        return camera;
    }

    /**
     * Returns the context for this renderer
     * @return the context
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Initializes and returns a transformation matrix.
     * @param matrix the transformation matrix to populate or null for a new matrix
     * @return the transformation matrix with the appropriate rotation
     */
    @Override
    public float[] getMatrix(float[] matrix) {
        return camera.getMatrix(matrix);
    }

    /**
     * Returns the metadata of the panorama being loaded.
     * @return the metadata
     */
    public SourceMetadata getMetadata() {
        return this.metadata;
    }

    /**
     * Returns the vertical view angle in radians.
     * @param partialSphere the spherical coordinates
     * @return the view angle
     */
    public double getViewAngleV(PanoramaArea.PartialSphere partialSphere) {
        // Absolute difference, so the result is the same whichever end angle is larger.
        return Math.abs(partialSphere.getEndAngleV() - partialSphere.getStartAngleV());
    }

    /**
     * Adjusts the target field of view according to the given zoom scale, and gives it to the
     * camera.
     * @param zoomScale the scale to applied to the field of view
     */
    @Override
    public void handleZoomChange(float zoomScale) {
        final float minFov = 15;
        final float maxFov = 120;
        // The product is clamped to 15..120 degrees; e.g. a target of 100 with scale 1.5 gives
        // 150, stored as 120.
        targetFov = Math.max(Math.min(targetFov * zoomScale, maxFov), minFov);
        camera.setFovShortEdge(targetFov);
    }

    // Render

    @Override
    public void onDrawFrame(GL10 unused) {
        if(cleanupRequested) {
            cleanupRequested = false;
            scene.clear();
        }

        // add existing textures to the scene
        while(!textureQueue.isEmpty()) {
            try {
                // The short timeout only matters if another consumer empties the queue between
                // isEmpty() and poll(); a null result is skipped.
                LazyPartialTexture lazyPartialTexture = textureQueue.poll(5, TimeUnit.MILLISECONDS);
                if(lazyPartialTexture != null) {
                    // A lazy tile may not be ready yet; a null result is dropped and is not
                    // requeued.
                    final PartialTexture partialTexture = lazyPartialTexture.poll();
                    if (partialTexture != null) {
                        addTextureToScene(partialTexture);
                    }
                }
            }
            catch(Exception e) {
                Log.e("PanoramaRenderer", "Unable to retrieve partialTexture from queue", e);
            }

        }

        // The scene is drawn only after the clear and the new tiles have been applied, so they
        // show in this same frame.
        super.onDrawFrame(unused);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        super.onSurfaceChanged(unused, width, height);
        // Reapplied after a size change so the field of view follows the new short edge.
        camera.setFovShortEdge(targetFov);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.i("PanoramaRenderer", "onSurfaceCreated");

        // Set the background frame color
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);

        // call onCreate runnable
        if(onCreateRunnable != null) {
            onCreateRunnable.run();
            // Cleared after running so the runnable fires only on the first surface creation, not
            // when the surface is recreated.
            onCreateRunnable = null;
        }
    }

    public void resume() {

    }

    /**
     * Called when device orientation is changed.
     * Relays the new orientation values to the camera.
     * @param orientationRadians the phone orientation in radians
     */
    @Override
    public void setOrientation(float[] orientationRadians) {
        camera.setOrientation(orientationRadians);
    }

    /**
     * Sets a Runnable that needs to be run in GLES thread.
     * @param runnable the runnable to run
     */
    public void setRunOnCreate(Runnable runnable) {
        this.onCreateRunnable = runnable;
    }

    /**
     * Creates a new object representing a spherical surface.
     *
     * @param partialSphere the partial sphere to be rendered
     * @param texture the texture to be mapped on the object
     * @param pose the Head pose associated with the texture
     * @return the newly created object
     */
    protected Object3D sphereFromTexture(@NonNull PanoramaArea.PartialSphere partialSphere, @NonNull Texture2D texture, double[] pose) {
        float[] modelMatrix = null;
        if(pose != null) {
            modelMatrix = buildTextureTransformFromPose(pose);
        }
        // A radius of 20 stays inside FAR_Z (30) and outside NEAR_Z (1), so the surface is not
        // clipped.
        return new SphereGeometry(texture, (float)partialSphere.getStartAngleH(), (float)partialSphere.getEndAngleH(),
                                    (float)partialSphere.getStartAngleV(), (float)partialSphere.getEndAngleV(),
                                    1f, 1f, 20f, modelMatrix);
    }

    /**
     * Starts loading of the panorama described by the given metadata
     * @param metadata the panorama metadata that will be loaded
     */
    public synchronized void startPanoramaLoading(SourceMetadata metadata) {
        // The metadata is stored before the cleanup request, so tiles added after the next clear
        // use this pose.
        this.metadata = metadata;
        cleanup();
    }
}
