/*
 * Opens the app the way a user would and reports what the screen shows. It also holds helpers the
 * other tests use. launchIntent turns the open property into a launcher, view or multi-send
 * intent. playFrames does the GL thread's part by queueing the renderer's surface and draw
 * callbacks on the view. runUntilLoaded repeats that with main-looper idling until the loading
 * dialog has come and gone, after which printScreen and screenshot report toasts, dialogs,
 * snackbar and visible menu views and draw the window to a PNG.
 */
package com.zalvizo.panosphere;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would open it, with -Dopen=FILE_OR_URL[,...], plays the graphics
 * device's part, then prints what the screen shows and saves target/panosphere.png.
 * Run with: mvn -q test -Dtest=PanoSphereLauncher -Dopen=...
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanoSphereLauncher {

    /**
     * Views whose resource names printScreen lists when they are shown.
     */
    private static final int[] MENU = {R.id.main_menu_layout, R.id.btn_open_file, R.id.btn_select_folder,
            R.id.btn_from_url, R.id.btn_recent, R.id.btn_autoplay, R.id.btn_fullscreen, R.id.btn_virtual_reality,
            R.id.btn_info, R.id.btn_cast, R.id.layout_previous_image, R.id.layout_next_image, R.id.pano_speed_view,
            R.id.img_cast_pointer};

    private static Uri toUri(String item) {
        // A value containing :// is parsed as a URI as it stands. Anything else is taken as a file
        // path and made absolute against the working directory.
        return item.contains("://") ? Uri.parse(item) : Uri.fromFile(new File(item).getAbsoluteFile());
    }

    private static String typeOf(String item) {
        String lower = item.toLowerCase();
        if (lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".3gp")) {
            return "video/*";
        }
        String type = URLConnection.guessContentTypeFromName(lower);
        return type != null ? type : "image/*";
    }

    static Intent launchIntent(String open) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A null or blank property gives no items and keeps the launcher intent. "a.jpg" gives a
        // VIEW intent and "a.jpg,b.jpg" a SEND_MULTIPLE one. Items are not trimmed, so spaces
        // after commas stay in the paths.
        String[] items = open == null || open.trim().isEmpty() ? new String[0] : open.split(",");
        if (items.length == 1) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(toUri(items[0]), typeOf(items[0]));
        } else if (items.length > 1) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String item : items) {
                uris.add(toUri(item));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }

    /**
     * What a device's GL thread does: create the surface once, size it, then draw frames, all on
     * the view's own thread.
     */
    static void playFrames(Activity activity, boolean createSurface, int frames) throws Exception {
        ViewGroup placeholder = activity.findViewById(R.id.glview_placeholder);
        GLSurfaceView view = (GLSurfaceView) placeholder.getChildAt(0);
        // GLSurfaceView keeps its renderer in a private field, read here so its callbacks can be
        // called directly with null GL and config arguments.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        final GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
        // The size is read now, on the calling thread, and captured for the queued task.
        final int width = view.getWidth();
        final int height = view.getHeight();
        // With createSurface false the task only draws frames, for a surface that is already
        // created and sized.
        view.queueEvent(() -> {
            if (createSurface) {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, width, height);
            }
            for (int i = 0; i < frames; i++) {
                renderer.onDrawFrame(null);
            }
        });
    }

    static boolean loadingShown(boolean showingOnly) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // With showingOnly false, any ProgressDialog ever shown counts. With true, only one
            // still on screen counts.
            if (dialog instanceof ProgressDialog && (!showingOnly || dialog.isShowing())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the main looper and the loading threads run until the loading dialog has come and gone.
     */
    static void runUntilLoaded(Activity activity) throws Exception {
        GLSurfaceView current = null;
        int quietRounds = 0;
        // At most 300 rounds of about 50 ms, some 15 seconds. It stops early after five rounds in
        // a row where a loading dialog has been shown and none is showing; if none is ever shown,
        // all 300 rounds run.
        for (int round = 0; round < 300 && quietRounds < 5; round++) {
            ViewGroup placeholder = activity.findViewById(R.id.glview_placeholder);
            GLSurfaceView view = (GLSurfaceView) placeholder.getChildAt(0);
            // A surface is created whenever the placeholder holds a different GL view than in the
            // last round, including the first round, where current is null.
            playFrames(activity, view != current, 1);
            current = view;
            ShadowLooper.idleMainLooper();
            // A real sleep, giving the app's loading threads time that idling the looper does not
            // give.
            Thread.sleep(50);
            boolean ended = loadingShown(false) && !loadingShown(true);
            // Any round where loading is still showing, or has not yet begun, resets the count to
            // zero.
            quietRounds = ended ? quietRounds + 1 : 0;
        }
        // A last idle runs whatever the final rounds posted.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the main looper and the app's threads run until the condition holds, ten seconds at most.
     */
    static void idleUntil(BooleanSupplier condition) throws Exception {
        // 200 rounds of 50 ms, ten seconds in all. On timeout it returns without failing, leaving
        // the caller's own assertion to fail.
        for (int round = 0; round < 200 && !condition.getAsBoolean(); round++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static String textOf(View root, int id) {
        View view = root == null ? null : root.findViewById(id);
        // Null when root is null, the id is absent, or the view is not a TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    static String snackbar(Activity activity) {
        // Null when no snackbar text view is in the window.
        return textOf(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }

    static void printScreen(Activity activity) {
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View root = dialog.getWindow().getDecorView();
                // Only an AlertDialog has its title read through the shadow; other dialogs print
                // null.
                CharSequence title = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : null;
                System.out.println("Dialog: " + dialog.getClass().getSimpleName() + " title=" + title
                        + " message=" + textOf(root, android.R.id.message));
            }
        }
        String snackbar = snackbar(activity);
        if (snackbar != null) {
            System.out.println("Snackbar: " + snackbar);
        }
        StringBuilder visible = new StringBuilder("Visible:");
        for (int id : MENU) {
            View view = activity.findViewById(id);
            // isShown also needs every ancestor to be visible, so views inside a hidden menu
            // layout are left out.
            if (view != null && view.isShown()) {
                visible.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(visible);
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already have a non-zero size from layout, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    @Test
    public void open() throws Exception {
        // The phone's orientation sensor.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before the activity is built, so the sensor is present when the activity starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // Granted in advance, so opening files or folders does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(PanoSphereActivity.class, launchIntent(System.getProperty("open")))
                .setup().get();
        runUntilLoaded(activity);
        // Lets animations and thumbnails settle, short of the menu's delayed hide.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (!"Octree".equals(item.tag)) { // one line a frame
                // item.type minus 2 indexes the six letters, since android.util.Log priorities run
                // from VERBOSE at 2 to ASSERT at 7.
                System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg
                        + (item.throwable != null ? " " + item.throwable : ""));
            }
        }
        printScreen(activity);
        // The path is relative to the working directory, and its target folder must already exist.
        screenshot(activity, new File("target/panosphere.png"));
    }
}
