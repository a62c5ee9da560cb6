package com.zalvizo.panosphere;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvizo.panosphere.events.EventBusIndex;
import com.zalvizo.panosphere.renderer.loaders.ShadersLoader;
import com.zalvizo.panosphere.services.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide setup, done once before any activity starts.
 */
public class PanoSphereApplication extends Application {

    @Override
    public void onCreate() {
        // installDefaultEventBus throws if the default bus already exists, so no
        // EventBus.getDefault() may run before it.
        super.onCreate();

        // The default bus looks subscribers up in the project's index.
        EventBus.builder().addIndex(new EventBusIndex()).installDefaultEventBus();

        // Events are sent only while the user leaves analytics on.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(Settings.getInstance(this).isEnableAnalytics());

        // Shader sources are read before any GL program is created.
        ShadersLoader.preloadShaders(this);
    }
}
