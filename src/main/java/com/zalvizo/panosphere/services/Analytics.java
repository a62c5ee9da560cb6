/*
 * Logs user actions as Firebase Analytics select-content events; the public constants are the
 * category and action strings callers pass as item and action to sendEvent.
 */
package com.zalvizo.panosphere.services;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

@SuppressWarnings("WeakerAccess")
public final class Analytics {

    /* **************************
         Category
     ************************** */
    public static final String CATEGORY_UX = "user_experience";
    public static final String CATEGORY_OPEN_PANORAMA = "open_panorama";

    /* **************************
        Selected content actions
     ************************** */
    public static final String ACTION_OPEN_FROM_SEND = "send_intent";
    public static final String ACTION_OPEN_FROM_SEND_MULTIPLE = "send_intent_multiple";
    public static final String ACTION_OPEN_FROM_PICKER = "image_picker";
    public static final String ACTION_OPEN_FROM_PICKER_MULTIPLE = "image_picker_multiple";
    public static final String ACTION_OPEN_FROM_URL = "url";

    public static final String ACTION_OPEN_PREVIOUS = "previous";
    public static final String ACTION_OPEN_NEXT = "next";
    public static final String ACTION_CHROMECAST = "chomecast";

    public static final String ACTION_FULLSCREEN = "fullscreen";
    public static final String ACTION_AUTOPLAY = "autoplay";

    public static final String ACTION_STORAGE_PERMISSION_GRANTED = "storage_permission_granted";
    public static final String ACTION_STORAGE_PERMISSION_DENIED = "storage_permission_denied";

    private Analytics() {}

    /**
     * Builds a bundle holding only the non-null values and logs it, so a caller may send an item
     * with no action or the reverse.
     */
    public static void sendEvent(FirebaseAnalytics analytics,
                                 @Nullable String item, @Nullable String action) {
        // A null analytics instance makes the call a silent no-op instead of a crash.
        if(analytics == null)
            return;

        Bundle bundle = new Bundle();
        if(item != null)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        if(action != null)
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, action);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
