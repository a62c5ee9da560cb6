/*
 * Checks under Robolectric that the main activity's rating prompt waits for both enough launches
 * and enough days, and that accepting it opens the store page.
 */
package com.zalvizo.panosphere;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppRaterTest {

    /**
     * Title of the latest alert dialog, or null when none has been shown.
     */
    private static CharSequence latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle();
    }

    @Test
    public void ratingIsAskedAfterEnoughLaunchesOverDaysAndOpensTheStore() {
        String rate = "Rate " + RuntimeEnvironment.getApplication().getString(R.string.app_name);
        // Five launches on the same day are not enough on their own.
        for (int i = 0; i < 5; i++) {
            Robolectric.buildActivity(PanoSphereActivity.class).setup();
        }
        assertNotEquals(rate, String.valueOf(latestDialogTitle()));

        // The first launch, as AppRater stored it, goes three days back.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("first_launch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        // The sixth launch, three days after the recorded first one, shows the prompt.
        PanoSphereActivity activity = Robolectric.buildActivity(PanoSphereActivity.class).setup().get();
        assertEquals(rate, String.valueOf(latestDialogTitle()));

        // Accepting the prompt and idling the main looper lets the click start the store intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // BuildConfig targets Google Play, so the intent carries the market details URI for this
        // package.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
    }
}
