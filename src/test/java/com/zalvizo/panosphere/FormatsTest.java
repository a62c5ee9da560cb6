/*
 * Opens image and video files in the activity through intents and checks, by looking into the
 * renderer's scene, which geometry each format produced. TestImages writes the files to a
 * temporary folder and open hands them over. open then builds the activity and waits with
 * PanoSphereLauncher.runUntilLoaded until loading has ended. count reads the private scene by
 * reflection and walks it with collect, requiring every geometry found to be of one type: spheres
 * for equirectangular images, six faces for cube strips. A GLUtils shadow records texture uploads,
 * and the video case reads the renderer's private state the same way.
 */
package com.zalvizo.panosphere;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.zalvizo.panosphere.renderer.Object3D;
import com.zalvizo.panosphere.renderer.Octree;
import com.zalvizo.panosphere.renderer.SceneRenderer;
import com.zalvizo.panosphere.renderer.image2d.PanoramaRenderer;
import com.zalvizo.panosphere.renderer.image2d.model.FaceGeometry;
import com.zalvizo.panosphere.renderer.image2d.model.SphereGeometry;
import com.zalvizo.panosphere.renderer.texture.VideoTexture2D;
import com.zalvizo.panosphere.sources.metadata.PanoramaArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class FormatsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each open, so tests that step through files or look up views afterwards use the
     * latest activity.
     */
    private PanoSphereActivity activity;

    private PanoramaRenderer open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(PanoSphereActivity.class, intent).setup().get();
        // Waits for the loading dialog to come and go, so the scene is complete before it is
        // counted.
        PanoSphereLauncher.runUntilLoaded(activity);
        return activity.getPanoramaRenderer();
    }

    private PanoramaRenderer open(String name, byte[] data, String type) throws Exception {
        Uri uri = TestImages.write(folder.getRoot(), name, data);
        return open(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type));
    }

    /**
     * Depth-first walk that adds each SphereGeometry or FaceGeometry to found in visiting order. A
     * node's children come before its octants, a null children list counts as empty, and empty
     * octant slots are skipped.
     */
    private static void collect(Object node, List<Object> found) throws Exception {
        if (node instanceof SphereGeometry || node instanceof FaceGeometry) {
            found.add(node);
        }
        // children is private to Object3D, so it is read by reflection on Object3D itself, which
        // also covers subclasses. node must be an Object3D, or get throws.
        Field children = Object3D.class.getDeclaredField("children");
        children.setAccessible(true);
        List<?> list = (List<?>) children.get(node);
        for (Object child : list == null ? new ArrayList<>() : list) {
            collect(child, found);
        }
        if (node instanceof Octree) {
            Field octants = Octree.class.getDeclaredField("octants");
            octants.setAccessible(true);
            for (Object octant : (Object[]) octants.get(node)) {
                if (octant != null) {
                    collect(octant, found);
                }
            }
        }
    }

    /**
     * The geometry in the renderer's scene, counted by type.
     */
    private static int count(PanoramaRenderer renderer, Class<?> type) throws Exception {
        // The scene is private to SceneRenderer, so it is read by reflection from the renderer
        // instance.
        Field scene = SceneRenderer.class.getDeclaredField("scene");
        scene.setAccessible(true);
        List<Object> found = new ArrayList<>();
        collect(scene.get(renderer), found);
        int count = 0;
        for (Object geometry : found) {
            count += type.isInstance(geometry) ? 1 : 0;
        }
        // Fails when geometry of any other type is in the scene, so counting one type also proves
        // no other is present. For example, two spheres and one face give found.size() 3 against a
        // count of 2.
        assertEquals(found.size(), count);
        return count;
    }

    @Test
    public void equirectangularJpegsWithAndWithoutGPano() throws Exception {
        PanoramaRenderer renderer = open("plain.jpg", TestImages.withExifDescription(TestImages.jpeg(1024, 512, 0x3366CC), "Harbour at dusk"), "image/jpeg");
        // A JPEG carrying only an EXIF description: it must give two spheres and no pose, but the
        // description must come through.
        assertEquals(2, count(renderer, SphereGeometry.class));
        assertNull(renderer.getMetadata().getPose());
        assertEquals("Harbour at dusk", renderer.getMetadata().getDescription());

        // The XMP marks this image as a 1024 by 512 crop, placed 512 pixels from the left and 256
        // from the top of a 2048 by 1024 panorama, with a heading of 90 degrees.
        renderer = open("gpano.jpg", TestImages.withXmp(TestImages.jpeg(1024, 512, 0xCC6633),
                "GPano:FullPanoWidthPixels=\"2048\" GPano:FullPanoHeightPixels=\"1024\" "
                        + "GPano:CroppedAreaImageWidthPixels=\"1024\" GPano:CroppedAreaImageHeightPixels=\"512\" "
                        + "GPano:CroppedAreaLeftPixels=\"512\" GPano:CroppedAreaTopPixels=\"256\" GPano:PoseHeadingDegrees=\"90\""),
                "image/jpeg");
        assertEquals(2, count(renderer, SphereGeometry.class));
        PanoramaArea area = renderer.getMetadata().getArea();
        assertEquals(2048, area.getFullPanoWidthPixels());
        assertEquals(512, area.getCroppedAreaLeftPixels());
        // The heading becomes the first pose angle and the other two are zero, since no pitch or
        // roll is given. A delta of 0 demands exact values.
        assertArrayEquals(new double[]{90, 0, 0}, renderer.getMetadata().getPose(), 0);
    }

    @Test
    public void cubeStripsAreDetectedFromTheirShape() throws Exception {
        // 1536 by 256 is six 256-pixel squares in a row, and 256 by 1536 is six in a column. Both
        // must give six faces and nothing else.
        assertEquals(6, count(open("strip.jpg", TestImages.jpeg(1536, 256, 0x999933), "image/jpeg"), FaceGeometry.class));
        assertEquals(6, count(open("column.jpg", TestImages.jpeg(256, 1536, 0x993399), "image/jpeg"), FaceGeometry.class));
    }

    /**
     * Keeps the centre colour of each bitmap uploaded as a texture.
     */
    @Implements(GLUtils.class)
    public static class UploadedColours {
        /**
         * Static, so it outlives a single test and must be cleared at the test's start.
         * Copy-on-write, since uploads come from the renderer's queued GL work while the test
         * thread reads the list.
         */
        static final List<Integer> colours = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Only the centre pixel is kept, which is enough to tell which part of the source
            // image a face was cut from.
            colours.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
    }

    @Test
    @Config(shadows = UploadedColours.class)
    public void aSideBySideStripShowsItsLeftHalfWithoutStereo() throws Exception {
        UploadedColours.colours.clear();
        // 3072 by 256 is twelve 256-pixel squares, two six-face strips side by side, written with
        // two colours.
        PanoramaRenderer renderer = open("pair.jpg", TestImages.jpeg(3072, 256, 0xFF0000, 0x0000FF), "image/jpeg");
        assertEquals(6, count(renderer, FaceGeometry.class));
        // Exactly six uploads are allowed, one per face of a single strip. The loop then requires
        // each face's centre to have more red than blue.
        assertEquals(6, UploadedColours.colours.size());
        for (int colour : UploadedColours.colours) {
            assertTrue(Color.red(colour) > Color.blue(colour));
        }
    }

    @Test
    public void stereoImagesShowOneEyeAndOfferVr() throws Exception {
        byte[] left = TestImages.jpeg(512, 256, 0xFF0000);
        // The first file is mono. The loop then steps to the MPO pair and to the JPEG that carries
        // its second image as base64 XMP data.
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(TestImages.write(folder.getRoot(), "plain.jpg", left));
        uris.add(TestImages.write(folder.getRoot(), "pair.mpo", TestImages.mpo(left, TestImages.jpeg(512, 256, 0x0000FF))));
        uris.add(TestImages.write(folder.getRoot(), "cardboard.jpg", TestImages.withXmp(left,
                "GImage:Mime=\"image/jpeg\" GImage:Data=\"" + Base64.encodeToString(TestImages.jpeg(512, 256, 0x00FF00), Base64.NO_WRAP) + "\"")));
        PanoramaRenderer renderer = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        // Two rounds, one per stereo file. Each must load as a single sphere, where the mono JPEGs
        // above gave two, and must show the VR snackbar afresh.
        for (int i = 0; i < 2; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(4)); // earlier snackbars go
            assertNull(PanoSphereLauncher.snackbar(activity));
            // The menu hides itself after a while; a tap brings it back, with the loading dialog.
            if (activity.findViewById(R.id.main_menu_layout).getVisibility() != View.VISIBLE) {
                PanoGLSurfaceViewTest.tap(((ViewGroup) activity.findViewById(R.id.glview_placeholder)).getChildAt(0));
            }
            activity.findViewById(R.id.btn_next_image).performClick();
            PanoSphereLauncher.runUntilLoaded(activity);
            assertEquals(1, count(renderer, SphereGeometry.class));
            assertEquals(activity.getString(R.string.message_vr_file_detected), PanoSphereLauncher.snackbar(activity));
        }
    }

    @Test
    public void videoPlaysOnTheSphere() throws Exception {
        // The file's bytes are never decoded here: ShadowMediaPlayer answers from the media info
        // registered below for this data source.
        Uri video = TestImages.write(folder.getRoot(), "clip.mp4", new byte[16]);
        // Registers a duration of 1000 ms and no preparation delay for the clip's data source, so
        // the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        PanoramaRenderer renderer = open(new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4"));
        assertEquals(1, count(renderer, SphereGeometry.class));
        Field texture = SphereGeometry.class.getDeclaredField("texture");
        texture.setAccessible(true);
        Field scene = SceneRenderer.class.getDeclaredField("scene");
        scene.setAccessible(true);
        List<Object> found = new ArrayList<>();
        collect(scene.get(renderer), found);
        // The single sphere asserted above is found.get(0). Its texture must be a VideoTexture2D
        // whose private player is playing once loading has ended.
        VideoTexture2D video2d = (VideoTexture2D) texture.get(found.get(0));
        Field player = VideoTexture2D.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertTrue(((android.media.MediaPlayer) player.get(video2d)).isPlaying());
    }
}
