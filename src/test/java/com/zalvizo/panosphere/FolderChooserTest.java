/*
 * Drives the folder picker from the activity's select-folder button and checks what comes of it.
 * One test grants storage access and starts the chooser in a temporary tree. It then picks a
 * subfolder and checks, through the activity's controller, that the subfolder's two JPEGs become
 * the panorama collection. The other test leaves the permission ungranted and answers the request
 * with a denial. It then checks that the snackbar's action opens the app's details screen in
 * system settings.
 */
package com.zalvizo.panosphere;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalvizo.panosphere.services.settings.Settings;
import com.zalvizo.panosphere.sources.ImageSource;
import com.zalvizo.panosphere.sources.collections.ImageSourceCollection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class FolderChooserTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void chosenFolderOfJpegsBecomesTheCollection() throws Exception {
        File pictures = temp.newFolder("pictures");
        TestImages.write(pictures, "a.jpg", TestImages.jpeg(64, 32, 0xFF0000));
        TestImages.write(pictures, "b.jpg", TestImages.jpeg(64, 32, 0x00FF00));
        // A hidden folder and a plain file sit beside pictures. The item list asserted below
        // leaves both out, so the chooser must skip dot-named folders and files.
        temp.newFolder(".cache");
        temp.newFile("notes.txt");
        // Granted beforehand so the folder button goes straight to the chooser rather than asking
        // for permission first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
        // Sets the folder the chooser opens in, which the dialog title must then show.
        Settings.getInstance(activity).setLastFolderUsed(activity, temp.getRoot().getPath());

        activity.findViewById(R.id.btn_select_folder).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(temp.getRoot().getPath(), shadowOf(chooser).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"..", "pictures"}, shadowOf(chooser).getItems());
        // Index 0 is the ".." entry, so index 1 picks pictures.
        shadowOf(chooser).clickOnItem(1);
        // The positive button comes from whatever dialog is latest after the click, so the check
        // holds whether the chooser moves into pictures in place or in a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main thread, so the collection is in place
        // before it is read.
        ShadowLooper.idleMainLooper();

        ImageSourceCollection collection = PanoGLSurfaceViewTest.controller(activity).getPanoramaCollection();
        assertEquals(2, collection.size());
        ImageSource first = collection.getCurrent();
        activity.findViewById(R.id.btn_next_image).performClick();
        assertNotSame(first, collection.getCurrent());
    }

    @Test
    public void refusedStorageOffersTheAppSettings() {
        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
        activity.findViewById(R.id.btn_select_folder).performClick();
        // The denial below reuses the request code the activity itself asked with, read back from
        // the shadow.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;

        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Lets the snackbar that follows the denial appear before its action view is looked up and
        // clicked.
        ShadowLooper.idleMainLooper();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    }
}
