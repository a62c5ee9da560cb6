package com.zalvizo.panosphere;

import com.zalvizo.panosphere.services.Marketplace;

/**
 * Build-time settings of this variant.
 */
public final class BuildConfig {
    /**
     * The store this build is published on; cast and the app rater depend on it.
     */
    public static final Marketplace APP_STORE = Marketplace.GOOGLE_PLAY;

    private BuildConfig() {
    }
}
