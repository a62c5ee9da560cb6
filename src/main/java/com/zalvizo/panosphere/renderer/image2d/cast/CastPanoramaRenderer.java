/*
 * Panorama renderer variant for cast output. It swaps in a CastCamera and republishes each queued
 * tile and each loading start on the EventBus. Every tile is mapped onto a disc geometry placed 20
 * units along +Z instead of a sphere or cube face. The disc radius is 20 divided by the camera
 * ratio folded to at least 1, refreshed whenever loading starts.
 */
package com.zalvizo.panosphere.renderer.image2d.cast;

import android.content.Context;
import android.opengl.Matrix;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvizo.panosphere.events.PartialTextureEvent;
import com.zalvizo.panosphere.events.StartLoadingEvent;
import com.zalvizo.panosphere.renderer.Object3D;
import com.zalvizo.panosphere.renderer.image2d.PanoramaRenderer;
import com.zalvizo.panosphere.renderer.image2d.model.DiscGeometry;
import com.zalvizo.panosphere.renderer.texture.Texture2D;
import com.zalvizo.panosphere.sources.content.LazyPartialTexture;
import com.zalvizo.panosphere.sources.metadata.CubicPanoramaArea;
import com.zalvizo.panosphere.sources.metadata.PanoramaArea;
import com.zalvizo.panosphere.sources.metadata.SourceMetadata;

import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;

/**
 * Renderer for panoramas on cast devices
 */
public class CastPanoramaRenderer extends PanoramaRenderer {
    private static final String TAG = CastPanoramaRenderer.class.getSimpleName();
    // scale applied to the disc radius according to the camera aspect ratio
    private float aspectScale = 1f;

    public CastPanoramaRenderer(Context context) {
        super(context);

        // The superclass constructor already configured its own camera and attached it to the
        // scene, so near/far, field of view and scene wiring are repeated here for the CastCamera.
        this.camera = new CastCamera();

        camera.setzNear(NEAR_Z);
        camera.setzFar(FAR_Z);
        camera.setFovShortEdge(targetFov);
        scene.setCamera(camera);
    }

    /**
     * Called when a new texture tile is available for rendering
     */
    @Override
    public void addPartialTexture(LazyPartialTexture partialTexture) {
        super.addPartialTexture(partialTexture);
        // The tile is queued for the GL thread first, then the same lazy tile is published to
        // other listeners.
        EventBus.getDefault().post(new PartialTextureEvent(partialTexture));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected float[] buildTextureTransformFromPose(@NonNull double[] pose) {
        // Only the first pose angle is used, as degrees of rotation about Z. The other two angles
        // are logged but not applied, unlike the base class, which rotates about three axes.
        float[] modelMatrix = new float[16];
        Log.e(TAG, "Pose: "+Double.toString(pose[0])+" - "+Double.toString(pose[1])+" - "+Double.toString(pose[2]));
        // start from identity rotation
        Matrix.setRotateM(modelMatrix, 0, (float)pose[0], 0f, 0f, 1);
        return modelMatrix;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object3D faceFromTexture(@NonNull CubicPanoramaArea partialFace, @NonNull Texture2D texture, double[] pose) {
        float[] modelMatrix = null;
        if(pose != null) {
            modelMatrix = buildTextureTransformFromPose(pose);
        }
        CubicPanoramaArea.PartialFace face = partialFace.toPartialFace();
        float[] modelPosition = new float[] {0f, 0f, 20f};
        // A non-square camera shrinks the disc: aspectScale 1.5 gives radius 20/1.5 ≈ 13.3.
        float radius = 20f/aspectScale;
        float u1;
        float u2;
        float v1;
        float v2;
        // Tile x and y are offset per side and scaled by π/2, so one unit is a quarter turn. For
        // example, Front x from 0 to 1 covers π/4..3π/4 and Left covers -π/4..π/4. For every side,
        // y from 0 to 1 covers -π/4..π/4.
        switch(partialFace.getFace()) {
            case Left:
                u1 = (float) ((face.getStartX() - 0.5) * Math.PI / 2);
                u2 = (float) ((face.getEndX() - 0.5) * Math.PI / 2);
                v1 = (float) ((face.getStartY() - 0.5) * Math.PI / 2);
                v2 = (float) ((face.getEndY() - 0.5) * Math.PI / 2);
                break;
            case Front:
                u1 = (float) ((face.getStartX() + 0.5) * Math.PI / 2);
                u2 = (float) ((face.getEndX() + 0.5) * Math.PI / 2);
                v1 = (float) ((face.getStartY() - 0.5) * Math.PI / 2);
                v2 = (float) ((face.getEndY() - 0.5) * Math.PI / 2);
                break;
            case Right:
                u1 = (float) ((face.getStartX() + 1.5) * Math.PI / 2);
                u2 = (float) ((face.getEndX() + 1.5) * Math.PI / 2);
                v1 = (float) ((face.getStartY() - 0.5) * Math.PI / 2);
                v2 = (float) ((face.getEndY() - 0.5) * Math.PI / 2);
                break;
            case Back:
                u1 = (float) ((face.getStartX() + 2.5) * Math.PI / 2);
                u2 = (float) ((face.getEndX() + 2.5) * Math.PI / 2);
                v1 = (float) ((face.getStartY() - 0.5) * Math.PI / 2);
                v2 = (float) ((face.getEndY() - 0.5) * Math.PI / 2);
                break;
            // Any other face value returns null, and the base class passes that result straight to
            // scene.add.
            default:
                return null;
        }
        return new DiscGeometry(texture, u1, u2, v1, v2, 1f, 1f, radius, modelPosition, modelMatrix);
    }

    /**
     * Adds nothing; clearing, draining queued tiles and drawing all happen in the base class.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        super.onDrawFrame(unused);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object3D sphereFromTexture(@NonNull PanoramaArea.PartialSphere partialSphere, @NonNull Texture2D texture, double[] pose) {
        float[] modelMatrix = null;
        if(pose != null) {
            modelMatrix = buildTextureTransformFromPose(pose);
        }
        // The angle ranges go to the disc unchanged, using the same radius rule and +Z position as
        // cube tiles.
        return new DiscGeometry(texture, (float)partialSphere.getStartAngleH(), (float)partialSphere.getEndAngleH(),
                (float)partialSphere.getStartAngleV(), (float)partialSphere.getEndAngleV(),
                1f, 1f, 20/aspectScale, new float[]{0, 0, 20}, modelMatrix);
    }

    @Override
    public synchronized void startPanoramaLoading(SourceMetadata metadata) {
        super.startPanoramaLoading(metadata);

        // Posted after the base class has stored the metadata and flagged the scene for clearing.
        EventBus.getDefault().post(new StartLoadingEvent(metadata));

        // update aspect scale according to the camera aspect ratio
        aspectScale = camera.getRatio();
        // Folding to at least 1 treats both orientations alike: a ratio of 0.5 becomes 2, so discs
        // built afterwards get radius 20/2 = 10.
        if(aspectScale < 1.0f) {
            aspectScale = 1 / aspectScale;
        }
    }
}
