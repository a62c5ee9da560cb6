/*
 * Robolectric tests for the Cardboard viewer. One checks that the main activity's VR button hands
 * over the whole collection with the current source first. The other checks that a side-by-side
 * image is split between the eyes and that a tap opens the next file. Images are written as black
 * PNGs to the cache, and results are read from toasts and, by reflection, from the renderers'
 * private queues.
 */
package com.zalvizo.panosphere;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.zalvizo.panosphere.renderer.image2d.PanoramaRenderer;
import com.zalvizo.panosphere.sources.collections.ImageSourceCollection;
import com.zalvizo.panosphere.sources.content.EyeType;
import com.zalvizo.panosphere.sources.content.LazyPartialTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CardboardPanoramaActivityTest {

    /**
     * Writes an all-black PNG of the given size and returns its file URI string, the form the
     * EXTRA_FILES extra takes.
     */
    private static String image(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file).toString();
    }

    @SuppressWarnings("unchecked")
    private static Set<EyeType> eyes(CardboardPanoramaActivity activity, String name) throws Exception {
        Field rendererField = CardboardPanoramaActivity.class.getDeclaredField(name);
        rendererField.setAccessible(true);
        Field queueField = PanoramaRenderer.class.getDeclaredField("textureQueue");
        queueField.setAccessible(true);
        Set<EyeType> eyes = EnumSet.noneOf(EyeType.class);
        for (LazyPartialTexture tile : (Collection<LazyPartialTexture>) queueField.get(rendererField.get(activity))) {
            eyes.add(tile.getEyeType());
        }
        return eyes;
    }

    /**
     * Loading runs off the main thread, so this idles the main looper up to 200 times, 50 ms apart
     * (about ten seconds), until a toast with the text appears. It then asserts on it.
     */
    private static void awaitToast(String text) throws Exception {
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vrButtonStartsTheViewerWithTheCollectionCurrentFirst() throws Exception {
        PanoSphereActivity main = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
        // Waits for the main viewer's first panorama before the button is pressed.
        PanoSphereLauncher.runUntilLoaded(main);
        main.findViewById(R.id.btn_virtual_reality).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        ImageSourceCollection collection = PanoGLSurfaceViewTest.controller(main).getPanoramaCollection();
        String[] files = started.getStringArrayExtra("EXTRA_FILES");
        assertEquals(CardboardPanoramaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(collection.size(), files.length);
        // The first extra must be the collection's current image.
        assertEquals(collection.getCurrent().getImageUri(main).toString(), files[0]);
    }

    @Test
    public void sideBySideImageGoesToEachEyeAndATapOpensTheNext() throws Exception {
        // 12:1, two cube strips side by side.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardboardPanoramaActivity.class)
                .putExtra("EXTRA_FILES", new String[]{image("stereo.png", 1200, 100), image("next.png", 200, 100)});
        CardboardPanoramaActivity activity = Robolectric.buildActivity(CardboardPanoramaActivity.class, intent).setup().get();
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The surface callbacks run on the view's GL thread, as on a device; onSurfaceCreated then
        // posts the first load.
        view.queueEvent(() -> {
            activity.onSurfaceCreated(null, null);
            activity.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        });

        // The file's title toast marks a successful end of loading, so both queues are filled by
        // then.
        awaitToast("stereo.png");
        // The 12:1 image is split so that the left queue holds only LEFT tiles and the right queue
        // only RIGHT tiles.
        assertEquals(EnumSet.of(EyeType.LEFT), eyes(activity, "leftRenderer"));
        assertEquals(EnumSet.of(EyeType.RIGHT), eyes(activity, "rightRenderer"));

        // A tap on the GL view advances the collection, and next.png loads.
        PanoGLSurfaceViewTest.tap(view);
        awaitToast("next.png");
    }
}
