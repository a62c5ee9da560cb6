/*
 * Stand-in for Firebase Crashlytics. The crash-report service lives on remote servers that can't be
 * had here; this class does the local half of the work: each recorded exception and each log line
 * goes to the device log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception recorded", throwable);
    }

    /**
     * Firebase keeps it for the next report.
     */
    public void log(String message) {
        Log.i(TAG, message);
    }
}
