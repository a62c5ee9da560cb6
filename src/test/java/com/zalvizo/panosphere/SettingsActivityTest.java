/*
 * Checks that switches in SettingsActivity change how PanoSphereActivity behaves: the image title,
 * analytics logging, and what opens at startup. A preference is either clicked in a freshly built
 * settings screen or written straight into the default shared preferences. In the second case the
 * Settings singleton and the recent list are reloaded before the viewer activity is built, so the
 * viewer reads the new values.
 */
package com.zalvizo.panosphere;

import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalvizo.panosphere.services.settings.Settings;
import com.zalvizo.panosphere.sources.collections.ImageSourceCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.zalvizo.panosphere.PanoGLSurfaceViewTest.controller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SettingsActivityTest {

    /**
     * Builds a new settings screen on each call and clicks the preference with the given key. One
     * click turns show_image_title off, as the assertion that follows requires, so a second click
     * on the same key would flip it back.
     */
    private static void click(String key) {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
    }

    @Test
    public void titleSwitchedOffShowsNoTitle() throws Exception {
        click("show_image_title");
        assertFalse(Settings.getInstance().isShowImageTitle());
        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
        PanoSphereLauncher.runUntilLoaded(activity);
        // The title would appear as a toast, so no toast at all means no title was shown.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void analyticsSwitchedOffSendsNoEvent() {
        click("enable_analytics");
        View fullscreen = Robolectric.buildActivity(PanoSphereActivity.class).setup().get()
                .findViewById(R.id.btn_fullscreen);
        // The fullscreen button is clicked twice; with analytics off, nothing may be logged under
        // the FirebaseAnalytics tag.
        fullscreen.performClick();
        fullscreen.performClick();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void startupOpensTheLastFolder() throws Exception {
        File folder = Files.createTempDirectory("panos").toFile();
        TestImages.write(folder, "a.jpg", TestImages.jpeg(64, 32, 0xFF0000));
        TestImages.write(folder, "b.jpg", TestImages.jpeg(64, 32, 0x00FF00));
        // commit() writes synchronously, so the values are already stored when restartSettings
        // reads them back on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("startup_action", "last_folder").putString("last_folder", folder.getPath()).commit();
        // Without this reload the singleton keeps the values it read when the application started,
        // and the startup action would be ignored.
        TestPanoSphereApplication.restartSettings(RuntimeEnvironment.getApplication());

        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
        PanoSphereLauncher.runUntilLoaded(activity);
        ImageSourceCollection collection = controller(activity).getPanoramaCollection();
        assertEquals(2, collection.size());
        // The current image's file path must sit directly in the temporary folder, so the last
        // folder was opened rather than the example.
        assertEquals(folder, new File(collection.getCurrent().getImageUri(activity).getPath()).getParentFile());
    }
}
