package com.zalvizo.panosphere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

import com.zalvizo.panosphere.sources.ImageSource;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Helpers shared by the activities.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * The display name the content resolver gives, else the URI's last path segment.
     */
    public static String getTitle(Context context, Uri uri) {
        String title = ImageSource.getDisplayName(context, uri);
        // getLastPathSegment is null for a URI without a path, so the title can still be null.
        return title != null ? title : uri.getLastPathSegment();
    }

    /**
     * Shows the message with an OK button, on the UI thread since loading callbacks arrive from
     * other threads.
     */
    public static void showMessageDialog(final Activity activity, final String message) {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null button listener just dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * When Google Play services are missing or out of date and the user can fix it, shows the
     * dialog that leads there.
     */
    public static void checkGooglePlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        // SUCCESS shows nothing. An error the user cannot resolve is also passed over without a
        // dialog.
        if (result != ConnectionResult.SUCCESS && availability.isUserResolvableError(result)) {
            availability.getErrorDialog(activity, result, 0).show();
        }
    }
}
