/*
 * Robolectric test of casting from the main activity. Selecting the cast route swaps in a
 * CastPanoramaRenderer and shows a TurnMeCastPresentation, whose own GL view draws the same
 * panorama. The test follows a tile into the presentation's renderer and checks that each GL
 * context gets its own texture but the same metadata. It also checks that turning the phone turns
 * the remote camera, and that disconnecting restores the plain renderer.
 */
package com.zalvizo.panosphere;

import android.app.Dialog;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import com.zalvizo.panosphere.renderer.image2d.PanoramaRenderer;
import com.zalvizo.panosphere.renderer.image2d.cast.CastPanoramaRenderer;
import com.zalvizo.panosphere.services.cast.TurnMeCastPresentation;
import com.zalvizo.panosphere.sources.content.LazyPartialTexture;
import com.zalvizo.panosphere.sources.content.PartialTexture;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CastTest {

    @After
    public void removeStickyEvents() {
        // Sticky events left on the default bus would carry over into later tests.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Reads a private field declared on the given class.
     */
    private static Object field(Class<?> type, String name, Object target) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The GL view is the placeholder layout's first child.
     */
    private static GLSurfaceView glView(View root, int placeholder) {
        return (GLSurfaceView) ((ViewGroup) root.findViewById(placeholder)).getChildAt(0);
    }

    /** Runs the task on the view's GL thread, as the device would, and waits for it. */
    private static void onGLThread(GLSurfaceView view, Runnable task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            task.run();
            done.countDown();
        });
        // Fails the test if the task has not finished within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void castShowsThePanoramaOnTheRemoteDisplayUntilDisconnected() throws Exception {
        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
        PanoSphereLauncher.runUntilLoaded(activity);

        // The user taps the cast button and picks the one device its chooser lists.
        MediaRouter router = MediaRouter.getInstance(activity);
        MediaRouteButton button = activity.findViewById(R.id.btn_cast);
        // Selects every route matching the cast button's selector.
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(button.getRouteSelector())) {
                route.select();
            }
        }
        // Runs the activity until loaded again after the route change.
        PanoSphereLauncher.runUntilLoaded(activity);
        assertTrue(activity.getPanoramaRenderer() instanceof CastPanoramaRenderer);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_cast_pointer).getVisibility());

        // The panorama's tiles reach the presentation's renderer.
        View presentation = null;
        // Looks for the presentation among the shown dialogs; if there are several, the last one
        // wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TurnMeCastPresentation) {
                presentation = dialog.getWindow().getDecorView();
            }
        }
        GLSurfaceView remoteView = glView(presentation, R.id.cast_glview_placeholder);
        // GLSurfaceView's private mRenderer field holds the renderer that was given to
        // setRenderer.
        PanoramaRenderer remote = (PanoramaRenderer) field(GLSurfaceView.class, "mRenderer", remoteView);
        Queue<?> tiles = (Queue<?>) field(PanoramaRenderer.class, "textureQueue", remote);
        assertFalse(tiles.isEmpty());
        LazyPartialTexture tile = (LazyPartialTexture) tiles.peek();
        PartialTexture[] textures = new PartialTexture[2];
        GLSurfaceView phoneView = glView(activity.getWindow().getDecorView(), R.id.glview_placeholder);
        // The same tile is polled on each GL thread. Before its poll, the remote surface is
        // created, sized 1280×720 and drawn once.
        onGLThread(phoneView, () -> textures[0] = tile.poll());
        onGLThread(remoteView, () -> {
            remote.onSurfaceCreated(null, null);
            remote.onSurfaceChanged(null, 1280, 720);
            remote.onDrawFrame(null);
            textures[1] = tile.poll();
        });
        // Each GL context draws with a texture of its own, placed with the panorama's metadata.
        assertNotSame(textures[0].getTexture(), textures[1].getTexture());
        assertNotNull(remote.getMetadata());
        // Both renderers hold the very same metadata object.
        assertSame(activity.getPanoramaRenderer().getMetadata(), remote.getMetadata());

        // A turn of the phone's view turns the remote display's.
        float[] before = remote.getCamera().getMatrix(new float[16]);
        // Only the third orientation angle changes; drawing the phone renderer on its GL thread
        // passes the turn on.
        activity.getPanoramaRenderer().setOrientation(new float[]{0f, 0f, 1f});
        onGLThread(phoneView, () -> activity.getPanoramaRenderer().onDrawFrame(null));
        assertFalse(Arrays.equals(before, remote.getCamera().getMatrix(new float[16])));

        // A disconnect unselects the route, and idling the main looper lets the activity react.
        router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(PanoramaRenderer.class, activity.getPanoramaRenderer().getClass());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_cast_pointer).getVisibility());
    }
}
