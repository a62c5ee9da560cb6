/*
 * Exercises the panorama view with touch input, the autoplay timer and two renderers built
 * directly. A fresh activity is set up before each test. Synthetic MotionEvents from event go to
 * the GL view inside the placeholder layout, and the camera, menu visibility or collection is then
 * read back. controller and tap are package-visible for the other tests here.
 */
package com.zalvizo.panosphere;

import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.zalvizo.panosphere.controllers.PanoramaViewController;
import com.zalvizo.panosphere.renderer.Object3D;
import com.zalvizo.panosphere.renderer.Scene;
import com.zalvizo.panosphere.renderer.camera.OrientationCamera;
import com.zalvizo.panosphere.renderer.image2d.PanoramaRenderer;
import com.zalvizo.panosphere.renderer.model3d.ModelRenderer;
import com.zalvizo.panosphere.sources.ImageSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PanoGLSurfaceViewTest {

    private PanoSphereActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
    }

    /**
     * Reads the activity's private panoramaViewController by reflection, giving tests the current
     * collection and play state.
     */
    static PanoramaViewController controller(PanoSphereActivity activity) throws Exception {
        Field field = PanoSphereActivity.class.getDeclaredField("panoramaViewController");
        field.setAccessible(true);
        return (PanoramaViewController) field.get(activity);
    }

    private View glView() {
        return ((ViewGroup) activity.findViewById(R.id.glview_placeholder)).getChildAt(0);
    }

    /**
     * Builds an event with one pointer per x, y pair in xy, with pointer ids 0, 1 and so on; an
     * odd trailing value is dropped. Events of one gesture share down, the first touch time, while
     * the event time is now. The other arguments are zero meta and button state, precision 1, and
     * zero device, edge flags, source and flags.
     */
    private static MotionEvent event(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A down and an up at one point with no move between. tapHidesAndShowsTheMenu shows this
     * toggles the menu.
     */
    static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 100, 100));
    }

    @Test
    public void dragTurnsTheViewAndPinchNarrowsTheFieldOfView() {
        View view = glView();
        PanoramaRenderer renderer = activity.getPanoramaRenderer();
        float[] before = renderer.getCamera().getMatrix(new float[16]);

        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 200, 150));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 300, 180));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 300, 180));
        // The camera matrix must change, and the menu must stay visible, so a drag is not handled
        // as a tap.
        assertFalse(Arrays.equals(before, renderer.getCamera().getMatrix(new float[16])));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_layout).getVisibility());

        float fov = renderer.getCamera().getFovY();
        down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 300, 200));
        // The second finger goes down as pointer index 1, shifted into the action's pointer-index
        // bits. The two fingers start 40 pixels apart.
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 200, 340, 200));
        // The first move starts the pinch, the second is its one zoom step.
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 150, 200, 490, 200));
        // The gap grows from 340 to 540 pixels as the fingers spread, and the field of view must
        // shrink.
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 50, 200, 590, 200));
        assertTrue(renderer.getCamera().getFovY() < fov);
    }

    @Test
    public void tapHidesAndShowsTheMenu() {
        tap(glView());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_menu_layout).getVisibility());
        tap(glView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_layout).getVisibility());
    }

    @Test
    public void autoPlayMovesToTheNextPanoramaAfterOneRevolution() throws Exception {
        PanoSphereLauncher.runUntilLoaded(activity);
        ImageSource first = controller(activity).getPanoramaCollection().getCurrent();

        ((Spinner) activity.findViewById(R.id.pano_play_repeat_spinner)).setSelection(1); // 1 revolution
        ((SeekBar) activity.findViewById(R.id.pano_play_speed_slider)).setProgress(100);
        activity.findViewById(R.id.btn_autoplay).performClick();
        // After 9 seconds autoplay must still be on the first panorama, and after 11 it must have
        // moved on. So at this speed one revolution must end between the two.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(controller(activity).isPlaying());
        assertEquals(first, controller(activity).getPanoramaCollection().getCurrent());

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(first, controller(activity).getPanoramaCollection().getCurrent());
    }

    @Test
    public void aSceneBetweenTheNearPlaneAndMidDepthIsDrawn() {
        // The object only records whether it was drawn, so the assertion shows just whether the
        // scene chose to draw it.
        Scene scene = new Scene();
        boolean[] drawn = {false};
        scene.add(new Object3D() {
            @Override
            protected void draw(float[] viewProjection) {
                drawn[0] = true;
            }
        });
        OrientationCamera camera = new OrientationCamera();
        camera.setzNear(100);
        camera.setzFar(10000);
        camera.setFovY(90);
        camera.setScreenSize(1, 1);
        // The tree's 32-unit cube then spans depths 101 to 133, normalized depth -0.98 to -0.5.
        float[] away = new float[16];
        Matrix.setIdentityM(away, 0);
        // Moves the scene 117 units away, the midpoint of 101 and 133, so the cube lies in front
        // of the camera within its depth range.
        Matrix.translateM(away, 0, 0, 0, -117);
        camera.setRotationMatrix(away);
        scene.setCamera(camera);
        scene.draw();
        assertTrue(drawn[0]);
    }

    @Test
    public void theModelViewerKeepsItsRotationAndZoomsAtOnce() {
        ModelRenderer renderer = new ModelRenderer();
        // Setting an orientation must leave the model camera's rotation equal to a new
        // OrientationCamera's default.
        renderer.setOrientation(new float[]{0.5f, 0f, 0f});
        assertArrayEquals(new OrientationCamera().getRotationMatrix(new float[16]),
                renderer.getCamera().getRotationMatrix(new float[16]), 0f);

        // The field of view must be exactly 30 straight after the call, with no frames drawn or
        // time passed.
        renderer.handleZoomChange(0.25f);
        assertEquals(30f, renderer.getCamera().getFovY(), 0f);
    }
}
