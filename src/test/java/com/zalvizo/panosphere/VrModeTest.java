/*
 * Checks where the virtual reality button sends the viewer. The activity is started on a generated
 * panorama file, and the button is clicked twice. Before the com.google.vr.vrcore package is
 * installed, the click starts CardboardPanoramaActivity with no data. After it is installed, the
 * click starts the same activity carrying the file Uri.
 */
package com.zalvizo.panosphere;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class VrModeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void vrGoesThroughDaydreamOnlyWhereItsServicesAreInstalled() throws Exception {
        String pano = TestImages.write(temp.getRoot(), "pano.jpg", TestImages.jpeg(64, 32, 0xFF0000)).getPath();
        // Granted before the activity is built, so the panorama file can be read when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class,
                PanoSphereLauncher.launchIntent(pano)).setup().get();
        View vr = activity.findViewById(R.id.btn_virtual_reality);

        vr.performClick();
        // getNextStartedActivity removes the intent it returns, so the second call after the next
        // click sees only that click's launch.
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardboardPanoramaActivity.class.getName(), plain.getComponent().getClassName());
        assertNull(plain.getData());

        // Daydream's launch carries the data this activity was started with.
        PackageInfo vrServices = new PackageInfo();
        vrServices.packageName = "com.google.vr.vrcore";
        // A PackageInfo that has only its package name set is enough for the shadow package
        // manager to list the package as installed.
        shadowOf(activity.getPackageManager()).installPackage(vrServices);
        vr.performClick();
        Intent daydream = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardboardPanoramaActivity.class.getName(), daydream.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(pano)), daydream.getData());
    }
}
