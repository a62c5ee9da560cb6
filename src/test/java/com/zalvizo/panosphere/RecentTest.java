/*
 * Checks the recent-files list. Opening a file must record it with a thumbnail, and the list must
 * survive a simulated restart and become the startup collection. An entry must reopen from the
 * recent dialog, and clearing the list must delete the entry's files. MRUCollection is read
 * directly as a shared instance, and the activity's view of it through
 * PanoGLSurfaceViewTest.controller.
 */
package com.zalvizo.panosphere;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.zalvizo.panosphere.sources.MRUItemSource;
import com.zalvizo.panosphere.sources.collections.MRUCollection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class RecentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the activity for the intent and waits for the loading dialog to come and go.
     */
    private static PanoSphereActivity start(Intent intent) throws Exception {
        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class, intent).setup().get();
        PanoSphereLauncher.runUntilLoaded(activity);
        return activity;
    }

    private static GridView openRecent(PanoSphereActivity activity) {
        activity.findViewById(R.id.btn_recent).performClick();
        // The grid is looked up in the dialog the recent button has just opened.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.image_grid_view);
    }

    @Test
    public void openedFilesAreKeptWithThumbnailsAcrossRestarts() throws Exception {
        Uri red = TestImages.write(folder.getRoot(), "red.jpg", TestImages.jpeg(1024, 512, 0xFF0000));
        PanoSphereActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(red, "image/jpeg"));
        MRUCollection recent = MRUCollection.getInstance();
        // Waits up to ten seconds for the entry to be recorded, idling the main looper and
        // sleeping so other threads can run.
        PanoSphereLauncher.idleUntil(() -> recent.size() == 1);

        MRUItemSource item = recent.getAllItems().get(0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the thumbnail's size. 400 by 200 keeps the 2 to 1 shape of the 1024 by 512
        // source.
        BitmapFactory.decodeFile(item.getThumbnailUri(activity).getPath(), bounds);
        assertEquals(400, bounds.outWidth);
        assertEquals(200, bounds.outHeight);

        // A new process, starting with the recent list.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("startup_action", "mru").commit();
        // Reloads settings as a new process would, and the entry must still be there afterwards.
        TestPanoSphereApplication.restartSettings(RuntimeEnvironment.getApplication());
        assertEquals(1, recent.size());
        activity = start(new Intent(Intent.ACTION_MAIN));
        // With startup_action set to mru, the activity must start on the recent collection itself,
        // the very same instance.
        assertSame(recent, PanoGLSurfaceViewTest.controller(activity).getPanoramaCollection());

        GridView grid = openRecent(activity);
        assertEquals(1, grid.getAdapter().getCount());
        // Clicks position 0, the only entry. performItemClick accepts a null view.
        grid.performItemClick(null, 0, 0);
        PanoSphereLauncher.runUntilLoaded(activity);
        assertEquals(recent.getCurrent().getImageUri(activity), PanoGLSurfaceViewTest.controller(activity).getPanoramaCollection().getCurrent().getImageUri(activity));

        openRecent(activity);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_clear_mru).performClick();
        assertTrue(recent.isEmpty());
        // Clearing must remove both files the entry pointed to, not only the list entry.
        assertFalse(new File(item.getImageUri(activity).getPath()).exists());
        assertFalse(new File(item.getThumbnailUri(activity).getPath()).exists());
    }
}
