package com.zalvizo.panosphere;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.zalvizo.panosphere.renderer.TouchOrientationListener;
import com.zalvizo.panosphere.renderer.loaders.ShadersLoader;

/**
 * The viewer's GL view: a drag turns the panorama, a pinch zooms, a tap is reported, and auto-play
 * turns the view by itself.
 */
public class PanoGLSurfaceView extends GLSurfaceView {

    public interface TapListener {
        void onTap();
    }

    public interface RotationHandler {
        /**
         * @param rotation the angle turned since the start or the last reset, in radians
         */
        void onRotation(double rotation);
    }

    /**
     * About 62 steps a second (1000 / 16).
     */
    private static final long AUTO_ROTATE_STEP_MS = 16;
    /**
     * At speed 100, one revolution takes ten seconds.
     */
    private static final double FULL_SPEED_RADIANS_PER_MS = 2 * Math.PI / 10000.0;

    private final TouchOrientationListener orientationListener;
    private final boolean remoteDisplay;
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Angles given to the orientation listener: index 0 the tilt, index 2 the turn, in radians.
     */
    private final float[] orientation = new float[3];
    private final float[] matrix = new float[16];

    private TapListener tapListener;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private boolean multiTouch;

    private RotationHandler rotationHandler;
    private int autoRotateSpeed = 0;
    private double autoRotateAccumulator = 0;

    private final Runnable autoRotateStep = new Runnable() {
        @Override
        public void run() {
            RotationHandler current = rotationHandler;
            // Once stopped, the step ends without posting itself again, which ends the loop.
            if (current == null) {
                return;
            }
            // At speed 100 each step is 2π / 10000 × 16 ≈ 0.01 rad. That makes 625 steps a
            // revolution, or ten seconds at 16 ms apart. Speed 50 halves the step.
            double step = autoRotateSpeed / 100.0 * FULL_SPEED_RADIANS_PER_MS * AUTO_ROTATE_STEP_MS;
            autoRotateAccumulator += step;
            turn(0, (float) step);
            current.onRotation(autoRotateAccumulator);
            // postDelayed waits at least this long, so a revolution takes at least the nominal
            // time.
            handler.postDelayed(this, AUTO_ROTATE_STEP_MS);
        }
    };

    public PanoGLSurfaceView(Context context, GLSurfaceView.Renderer renderer, TouchOrientationListener listener) {
        this(context, renderer, listener, false);
    }

    /**
     * @param remoteDisplay true for a view on a remote display, which takes no touch input
     */
    public PanoGLSurfaceView(Context context, GLSurfaceView.Renderer renderer, TouchOrientationListener listener, boolean remoteDisplay) {
        super(context);
        this.orientationListener = listener;
        this.remoteDisplay = remoteDisplay;
        // A move within this distance of the press still counts as a tap.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Spreading the fingers gives a factor above 1, which narrows the field of view.
                orientationListener.handleZoomChange(1f / detector.getScaleFactor());
                return true;
            }
        });

        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Radians per pixel: the vertical field of view, read from the listener's matrix, over the
     * view's height.
     */
    private float anglePerPixel() {
        orientationListener.getMatrix(matrix);
        // The second row of projection times rotation has the length of the projection's focal
        // factor, f = 1 / tan(fovY / 2).
        double focal = Math.sqrt(matrix[1] * matrix[1] + matrix[5] * matrix[5] + matrix[9] * matrix[9]);
        double fovY = 2 * Math.atan(1 / focal);
        // Before layout the height is 0; the max keeps the division away from it.
        return (float) (fovY / Math.max(1, getHeight()));
    }

    private void turn(float tilt, float turn) {
        // Tilt is clamped to ±π/2 so the view cannot pass straight up or straight down. The turn
        // stays unbounded.
        orientation[0] = (float) Math.max(-Math.PI / 2, Math.min(Math.PI / 2, orientation[0] + tilt));
        orientation[2] += turn;
        orientationListener.setOrientation(orientation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A remote display consumes no touches.
        if (remoteDisplay) {
            return false;
        }

        // The detector sees every event, so a pinch is tracked from its first finger.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Once a second finger lands, the gesture is a pinch: no drag and no tap until the
                // next ACTION_DOWN.
                multiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch) {
                    break;
                }
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    float angle = anglePerPixel();
                    // A drag over the whole height turns by the vertical field of view.
                    turn((event.getY() - lastY) * angle, (event.getX() - lastX) * angle);
                    // The last point moves only while dragging. The first drag step therefore also
                    // applies the motion made inside the slop.
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a single-finger touch that never passed the slop is a tap.
                if (!dragging && !multiTouch && tapListener != null) {
                    tapListener.onTap();
                }
                break;
        }
        // Returning true keeps the following MOVE and UP events coming.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The GL context goes with the surface, and the programs with it.
        ShadersLoader.onPause();
    }

    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * @param speed from 0 (still) to 100 (one revolution in about ten seconds)
     */
    public void setAutoRotateSpeed(int speed) {
        // Read on every step, so a change applies without a restart. The range is not checked
        // here.
        this.autoRotateSpeed = speed;
    }

    public void startAutoRotate(RotationHandler rotationHandler) {
        // Stopping first keeps at most one step posted.
        stopAutoRotate();
        this.rotationHandler = rotationHandler;
        // Reported rotation counts from this start.
        autoRotateAccumulator = 0;
        handler.postDelayed(autoRotateStep, AUTO_ROTATE_STEP_MS);
    }

    public void stopAutoRotate() {
        handler.removeCallbacks(autoRotateStep);
        rotationHandler = null;
    }

    public void resetAutoRotateAccumulator() {
        autoRotateAccumulator = 0;
    }
}
