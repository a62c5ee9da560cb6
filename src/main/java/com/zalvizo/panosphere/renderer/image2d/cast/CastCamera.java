/*
 * Turns the parent camera's horizon-levelled rotation into a look-at view for cast output. It
 * reads orientation angles from that rotation and builds a view looking along +Z whose up vector
 * follows the first angle. It also publishes a tilted copy of the parent rotation, and each
 * field-of-view change, on the EventBus.
 */
package com.zalvizo.panosphere.renderer.image2d.cast;

import android.hardware.SensorManager;
import android.opengl.Matrix;

import com.zalvizo.panosphere.events.ViewMatrixEvent;
import com.zalvizo.panosphere.events.ZoomEvent;
import com.zalvizo.panosphere.renderer.image2d.camera.ConstrainedOrientationCamera;

import org.greenrobot.eventbus.EventBus;

/**
 * Custom camera to be used for the cast renderer.
 */
public class CastCamera extends ConstrainedOrientationCamera {
    private final float[] orientationAngles = new float[3];
    private float[] parentRotation = new float[16];

    /**
     * Static, so every CastCamera shares it: floats 0-15 hold the fixed tilt and floats 16-31 hold
     * the product.
     */
    private static final float[] sharedMatrixBuffer = new float[32];

    protected float[] getOverlookMatrix(float[] orientation, float[] overlookMatrix) {
        // Subtracting π/2 turns the first angle into an up direction in the XY plane; an angle of
        // 0 gives up = (cos(-π/2), sin(-π/2), 0) = (0, -1, 0).
        double upAngle = orientation[0] - (float) (Math.PI / 2);

        float centerX = 0.0F;
        float centerY = 0.0F;
        float centerZ = 1.0F;
        float eyeX = 0.0F;
        float eyeY = 0.0F;
        float eyeZ = 0.0F;

        float upX = (float) Math.cos(upAngle);
        float upY = (float) Math.sin(upAngle);
        float upZ = 0.0F;
        Matrix.setLookAtM(overlookMatrix, 0, // rm
                eyeX, eyeY, eyeZ,            // eye
                centerX, centerY, centerZ,   // center
                upX, upY, upZ);

        return overlookMatrix;
    }

    @Override
    public float[] getRotationMatrix(float[] rotationMatrix) {

        super.getRotationMatrix(parentRotation);


        // Reads the angles from the parent's rotation before that matrix is rotated, which changes
        // parentRotation in place.
        SensorManager.getOrientation(parentRotation, orientationAngles);

        // Prepends a -90° rotation about X to the parent rotation. The product goes to offset 16
        // so the result never overlaps the factor that multiplyMM is still reading.
        Matrix.setRotateM(sharedMatrixBuffer, 0, -90f, 1, 0, 0);
        Matrix.multiplyMM(sharedMatrixBuffer, 16, sharedMatrixBuffer, 0, parentRotation, 0);
        System.arraycopy(sharedMatrixBuffer, 16, parentRotation, 0, parentRotation.length);

        EventBus.getDefault().post(new ViewMatrixEvent(parentRotation));

        return getOverlookMatrix(orientationAngles, rotationMatrix);
    }

    @Override
    public void setFovShortEdge(float fovShortEdge) {
        super.setFovShortEdge(fovShortEdge);
        EventBus.getDefault().post(new ZoomEvent(fovShortEdge));
    }
}
