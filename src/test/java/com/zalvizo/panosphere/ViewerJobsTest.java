/*
 * Exercises the viewer's ways of loading images and reporting on them. Covered are the startup
 * example and its tutorial, the file picker, the URL dialog, failed loads, send and view intents,
 * a read refused for lack of storage permission, previous and next navigation, and how the three
 * message events appear. Before each test three one-colour JPEGs are written to a temporary
 * folder. Each test then builds the activity, usually with an intent, and waits through
 * PanoSphereLauncher until loading is done. The helpers read the current source from the
 * controller's collection and pick the right dialog out of all the dialogs shown.
 */
package com.zalvizo.panosphere;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zalvizo.panosphere.events.ErrorMessageEvent;
import com.zalvizo.panosphere.events.TitleEvent;
import com.zalvizo.panosphere.events.WarningMessageEvent;
import com.zalvizo.panosphere.sources.ExampleSource;
import com.zalvizo.panosphere.sources.collections.ImageSourceCollection;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ViewerJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Uri red;
    private Uri green;
    private Uri blue;

    /**
     * Serves one file, or refuses to, as a content provider without the storage permission does.
     */
    public static class StorageProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, so the test can reach it only
         * through the class.
         */
        static File file;
        /**
         * Starts out refusing, so the first read fails; the permission test sets it to false
         * before granting.
         */
        static boolean refuse = true;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (refuse) {
                throw new SecurityException("Permission Denial: storage");
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void images() throws Exception {
        red = TestImages.write(folder.getRoot(), "red.jpg", TestImages.jpeg(64, 32, 0xFF0000));
        green = TestImages.write(folder.getRoot(), "green.jpg", TestImages.jpeg(64, 32, 0x00FF00));
        blue = TestImages.write(folder.getRoot(), "blue.jpg", TestImages.jpeg(64, 32, 0x0000FF));
    }

    private static PanoSphereActivity launch(Intent intent) throws Exception {
        // setup() creates, starts, resumes and shows the activity before the test waits for
        // loading to finish.
        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class, intent).setup().get();
        PanoSphereLauncher.runUntilLoaded(activity);
        return activity;
    }

    private static ImageSourceCollection collection(PanoSphereActivity activity) throws Exception {
        return PanoGLSurfaceViewTest.controller(activity).getPanoramaCollection();
    }

    private static Uri currentUri(PanoSphereActivity activity) throws Exception {
        return collection(activity).getCurrent().getImageUri(activity);
    }

    /**
     * ProgressDialog is an AlertDialog, so it has to be excluded by name for the loading dialog to
     * be skipped. Of the dialogs still showing, the last one wins; the result is null if there is
     * none.
     */
    private static AlertDialog latestMessageDialog() {
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog) && dialog instanceof AlertDialog) {
                latest = (AlertDialog) dialog;
            }
        }
        return latest;
    }

    /**
     * Searches the whole view tree depth-first and returns true at the first ShowcaseView it
     * finds.
     */
    private static boolean showcaseShown(View view) {
        if (view instanceof ShowcaseView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showcaseShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startupShowsAnExampleWhatsNewAndTheFullscreenTutorial() throws Exception {
        PanoSphereActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        assertTrue(collection(activity).getCurrent() instanceof ExampleSource);
        assertEquals(collection(activity).getCurrent().getTitle(), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("whatsnew"));

        assertFalse(showcaseShown(activity.getWindow().getDecorView()));
        // Advances the main looper's clock by 3 seconds; the tutorial is absent before this and
        // present after, so it appears only after a delay.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(showcaseShown(activity.getWindow().getDecorView()));

        // The next start of the same version has nothing new to show.
        TestPanoSphereApplication.restartSettings(activity);
        // Not waited on, because only the fragment manager is checked here.
        activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("whatsnew"));
    }

    @Test
    public void openFileLoadsThePickedImages() throws Exception {
        PanoSphereActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.btn_open_file).performClick();
        // Started activities are recorded rather than launched, so the picker intent can be
        // inspected and then answered.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // A single pick comes back in the result's data, and the collection then holds just that
        // one image.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(red));
        PanoSphereLauncher.runUntilLoaded(activity);
        assertEquals(1, collection(activity).size());
        assertEquals(red, currentUri(activity));

        Intent several = new Intent();
        // Several picks come back as ClipData. The clip starts with green and then has blue added,
        // so the collection holds 2 images and the first, green, becomes current.
        ClipData clip = ClipData.newRawUri("", green);
        clip.addItem(new ClipData.Item(blue));
        several.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, several);
        PanoSphereLauncher.runUntilLoaded(activity);
        assertEquals(2, collection(activity).size());
        assertEquals(green, currentUri(activity));
    }

    private static void openUrl(PanoSphereActivity activity, String url) {
        activity.findViewById(R.id.btn_from_url).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void urlDialogLoadsTheTypedAddress() throws Exception {
        PanoSphereActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        openUrl(activity, red.toString());
        PanoSphereLauncher.runUntilLoaded(activity);
        assertEquals(red, currentUri(activity));
        // The title toast shows the file name.
        assertEquals("red.jpg", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadClosesTheLoadingDialogAndShowsTheError() throws Exception {
        PanoSphereActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The count is taken before the failing load, so the final check proves the error adds no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        openUrl(activity, Uri.fromFile(new File(folder.getRoot(), "missing.jpg")).toString());
        PanoSphereLauncher.runUntilLoaded(activity);

        assertFalse(PanoSphereLauncher.loadingShown(true));
        AlertDialog error = latestMessageDialog();
        // The error dialog's message has to name the missing file.
        assertTrue(shadowOf(error).getMessage().toString().contains("missing.jpg"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aFileThatIsNoImageShowsTheErrorAndNoTitle() throws Exception {
        // A file with a .jpg name whose bytes are plain text.
        Uri broken = TestImages.write(folder.getRoot(), "broken.jpg", "this is no jpeg".getBytes());
        PanoSphereActivity activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(broken, "image/jpeg"));

        assertFalse(PanoSphereLauncher.loadingShown(true));
        assertEquals("Unable to open image", shadowOf(latestMessageDialog()).getMessage().toString());
        // With no image loaded, no title toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendAndViewIntentsLoadTheirImages() throws Exception {
        PanoSphereActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, red));
        assertEquals(red, currentUri(activity));

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(green);
        uris.add(blue);
        activity = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals(2, collection(activity).size());

        activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(blue, "image/jpeg"));
        assertEquals(blue, currentUri(activity));
    }

    @Test
    public void aRefusedReadAsksForStorageThenLoadsOnceGranted() throws Exception {
        StorageProvider.file = new File(red.getPath());
        Robolectric.setupContentProvider(StorageProvider.class, "storage.test");
        Uri shared = Uri.parse("content://storage.test/red.jpg");
        PanoSphereActivity activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "image/jpeg"));

        // The refused read leads to a permission request with code 63, and no title toast appears
        // yet.
        assertEquals(63, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowToast.getTextOfLatestToast());

        StorageProvider.refuse = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result is delivered by hand with the same code 63, and the permission is already
        // granted, so the load is retried and now succeeds.
        activity.onRequestPermissionsResult(63, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        PanoSphereLauncher.runUntilLoaded(activity);
        assertEquals(shared, currentUri(activity));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previousAndNextFollowTheCollection() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(red);
        uris.add(green);
        PanoSphereActivity activity = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        View previous = activity.findViewById(R.id.layout_previous_image);
        View next = activity.findViewById(R.id.layout_next_image);
        // With red current and green after it, previous is hidden and next is visible.
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        ImageButton thumbnail = activity.findViewById(R.id.btn_next_image);
        // The thumbnail's drawable is set after loading finishes, so the test idles until it is
        // present.
        PanoSphereLauncher.idleUntil(() -> thumbnail.getDrawable() != null);
        assertNotNull(thumbnail.getDrawable());

        activity.findViewById(R.id.btn_next_image).performClick();
        PanoSphereLauncher.runUntilLoaded(activity);
        assertEquals(green, currentUri(activity));
        assertEquals(View.VISIBLE, previous.getVisibility());
        // Once green, the last image, is current, previous shows and next hides.
        assertEquals(View.INVISIBLE, next.getVisibility());

        activity.findViewById(R.id.btn_previous_arrow).performClick();
        PanoSphereLauncher.runUntilLoaded(activity);
        assertEquals(red, currentUri(activity));
    }

    @Test
    public void messagesShowAsDialogSnackbarAndToast() throws Exception {
        // Built without waiting for loading; the three events are posted to the default bus and
        // delivered once the main looper is idled.
        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
        EventBus.getDefault().post(new ErrorMessageEvent("Broken"));
        EventBus.getDefault().post(new WarningMessageEvent("Careful"));
        EventBus.getDefault().post(new TitleEvent("Title"));
        ShadowLooper.idleMainLooper();

        // An error becomes a dialog, a warning becomes a snackbar, and a title becomes a toast.
        assertEquals("Broken", shadowOf(latestMessageDialog()).getMessage().toString());
        assertEquals("Careful", PanoSphereLauncher.snackbar(activity));
        assertEquals("Title", ShadowToast.getTextOfLatestToast());
    }
}
